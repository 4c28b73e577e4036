// Stand-in for the payment-terminal SDK's jvmcore REST response (no registry serves it).
package com.stripe.jvmcore.restclient;

public class RestResponse {
}
