package app.billing;

/**
 * The products the store sells, by SKU.
 */
public class AdmobLicenses {

    public enum BillingSkuType {
        SKU_PREMIUM("premium");

        public final String sku;

        BillingSkuType(String sku) {
            this.sku = sku;
        }
    }
}
