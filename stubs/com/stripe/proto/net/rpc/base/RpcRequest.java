// Stand-in for the payment-terminal SDK's RPC request proto (no registry serves it).
package com.stripe.proto.net.rpc.base;

public class RpcRequest {
}
