/*
 * Fixed list holding the single SKU string for the ad-free product.
 */
package net.dranotro.reading_diary.application.shelf;

import java.util.Arrays;
import java.util.List;

public class Products {
    public static final List<String> adFreeSkus = Arrays.asList("ad_free");
}
