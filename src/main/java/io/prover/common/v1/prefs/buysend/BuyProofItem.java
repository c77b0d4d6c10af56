/*
 * Pairs each Google Play product with the Prover server's product info that has the same id,
 * ignoring case.
 */
package io.prover.common.v1.prefs.buysend;

import com.android.billingclient.api.SkuDetails;

import io.prover.common.v1.transport.model.IProverInAppSkuInfo;

import java.util.ArrayList;
import java.util.List;

class BuyProofItem {
    final IProverInAppSkuInfo proverServerData;
    final SkuDetails googlePlayData;

    private BuyProofItem(IProverInAppSkuInfo proverServerData, SkuDetails googlePlayData) {
        this.proverServerData = proverServerData;
        this.googlePlayData = googlePlayData;
    }

    /**
     * For each Play product, adds one item per server entry whose id equals its SKU when both are
     * lowercased. Products with no match on either side are dropped, duplicate server ids give
     * duplicate items, and the result follows the Play list order.
     */
    static List<BuyProofItem> merge(List<SkuDetails> skuDetailsList, List<IProverInAppSkuInfo> skuInfoList) {
        List<BuyProofItem> result = new ArrayList<>();
        for (SkuDetails skuDetails : skuDetailsList) {
            String value = skuDetails.getSku().toLowerCase();
            for (IProverInAppSkuInfo skuInfo : skuInfoList) {
                if (skuInfo.getId().toLowerCase().equals(value)) {
                    result.add(new BuyProofItem(skuInfo, skuDetails));
                }
            }
        }
        return result;
    }

    double getDiscount() {
        return this.proverServerData.getDiscount();
    }
}
