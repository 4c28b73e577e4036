// Stand-in for the payment-terminal SDK's jvmcore CRPC response kinds (no registry serves it).
package com.stripe.jvmcore.crpcclient;

public abstract class CrpcResponse<T> {
    public static final class Success extends CrpcResponse<Object> {
        public Object getResponse() {
            return null;
        }
    }

    public static final class ApplicationError extends CrpcResponse<Object> {
    }

    public static final class RpcError extends CrpcResponse<Object> {
    }
}
