// Stand-in for the payment-terminal SDK's contactless config proto (no registry serves it).
package com.stripe.proto.model.config;

public class ContactlessCombination {
}
