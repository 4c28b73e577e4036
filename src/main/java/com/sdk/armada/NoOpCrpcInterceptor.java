/*
 * Extends CustomCrpcInterceptor but leaves both call hooks empty, so adding it to a client leaves
 * each request and response unchanged; its name is a fixed constant.
 */
package com.sdk.armada;

import com.squareup.wire.Message;
import com.stripe.jvmcore.crpcclient.CrpcResponse;
import com.stripe.jvmcore.crpcclient.CustomCrpcInterceptor;
import com.stripe.proto.net.rpc.base.RpcRequest;

import okhttp3.Request;

/**
 * A CRPC interceptor whose pre- and post-call actions do nothing.
 */
public final class NoOpCrpcInterceptor extends CustomCrpcInterceptor {
    @Override
    public final String getName() {
        return "";
    }

    @Override
    public final <M extends Message<M, ?>> void preCallAction(Request request,
                                                              RpcRequest rpcRequest, M requestBody) {
    }

    /**
     * Receives the response event and the CrpcResponse after each call but reads neither.
     */
    @Override
    public final <M extends Message<M, ?>, RE extends Message<RE, ?>> void postCallAction(
            Request request, RpcRequest rpcRequest, RE responseEvent,
            CrpcResponse<M> crpcResponse) {
    }
}
