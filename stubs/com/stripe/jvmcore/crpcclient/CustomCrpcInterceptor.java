// Stand-in for the payment-terminal SDK's jvmcore CRPC interceptor base (no registry serves it).
package com.stripe.jvmcore.crpcclient;

import com.squareup.wire.Message;
import com.stripe.proto.net.rpc.base.RpcRequest;

import okhttp3.Request;

public abstract class CustomCrpcInterceptor {
    public abstract String getName();

    public abstract <M extends Message<M, ?>> void preCallAction(Request request, RpcRequest rpcRequest, M requestBody);

    public abstract <M extends Message<M, ?>, RE extends Message<RE, ?>> void postCallAction(Request request, RpcRequest rpcRequest, RE responseEvent, CrpcResponse<M> crpcResponse);
}
