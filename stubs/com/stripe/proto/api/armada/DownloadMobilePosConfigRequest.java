// Stand-in for the payment-terminal SDK's config download request proto (no registry serves it).
package com.stripe.proto.api.armada;

public class DownloadMobilePosConfigRequest {
}
