package com.rentarex.siberia;

import com.rentarex.siberia.Callbacks.ResponseHandler;

/**
 * Shopping API. Shopping facilities include Price Watch List management, Offers browsing and
 * Product details associated with TV Program data.
 *
 */
public final class Shopping {

    /**
     * This flag is used in the {@link #addOrUpdatePriceWatchList(String, float, float, String, String, String, int, ResponseHandler)}
     * function and is set, if you want default notification threshold defined as
     * a percent below current product price (see note about notification threshold for details).
     *
     * <dl>
     * <dt><b>Valid for:</b></dt>
     * <dd><code>Functions</code>: <code>addOrUpdatePriceWatchList</code></dd>
     * </dl>
     */
    public static final int SERVICE_PRICE_WATCH_FLAG_MIN_PRICE    = 1;

    /**
     * This flag is used in the {@link #addOrUpdatePriceWatchList(String, float, float, String, String, String, int, ResponseHandler)}
     * function and is set,
     * if you want item to be deleted from price watch list after 60 days.
     *
     * <dl>
     * <dt><b>Valid for:</b></dt>
     * <dd><code>Functions</code>: <code>addOrUpdatePriceWatchList</code></dd>
     * </dl>
     */
    public static final int SERVICE_PRICE_WATCH_FLAG_TIME_LIMIT   = 2;

    static {
        // Loads the native "siberia" library when the class is first initialised, before any
        // native method here can be called. If loading fails, an UnsatisfiedLinkError is thrown
        // from class initialisation and every method of this class becomes unusable.
        System.loadLibrary("siberia");
    }

    /**
     * Gets a price history details for a product.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>productID</code> - Product ID</dd>
     * <dd><code>days</code> - A parameter specifying how many days of back to query.</dd>
     * <dd><code>countryISOCode</code> - ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned</dd>
     * <dd><code>currencyISOCode</code> - ISO 4217 alpha code, e.g. USD. If null, widest set of data is returned.</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>Provider_data</i> - array representing data for a provider. The range of providers is inferred from the currency and product requirements.<br>
     * <dd><i>ProviderName</i> - Retailer name</dd>
     * <dt><b>When <code>days</code> or more statistics data exist in catalog:</b></dt>
     * <dd><i>[maxPrice]</i> - Maximum price in period</dd>
     * <dd><i>[minPrice]</i> - Minimum price in period</dd>
     * <dd><i>[AveragePrice]</i> - Average price in period</dd>
     * <dt><b>When less then <code>days</code> statistics data exist in catalog:</b></dt>
     * <dd><i>[]</i> - Empty object</dd>
     * <dt><b>When ProductID, retailer or period are invalid:</b></dt>
     * <dd>2007: "Internal error"</dd>
     * </dl>
     *
     * @param productID          Product ID.
     * @param days               A number specifying how many days of back to query, counting back from today.
     * @param countryISOCode     ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned.
     * @param currencyISOCode    ISO 4217 alpha code, e.g. USD. If null, widest set of data is returned.
     * @param responseHandler    An asynchronous completion handler.
     *
     */
    public static native void getPriceHistory(String productID, int days, String countryISOCode, String currencyISOCode, ResponseHandler responseHandler);

    /**
     * Gets a product info details for a product.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>upc</code> - UPC product code</dd>
     * <dd><code>countryISOCode</code> - ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned</dd>
     * <dd><code>pageIndex</code> - any value. 0 - active under the hood by default</dd>
     * <dd><code>pagesize</code> - page size range 1..30</dd>
     * <dd><code>sortOrder</code> - SortOrder value, 1 - by distance, 2 - by price</dd>
     * <dd><code>filter</code> - filter value, 1 - retailers, 2 – products, 3 – Retailers and products</dd>
     * <dd><code>maxPrice</code> - max price value, 0 or less - ignored</dd>
     * <dd><code>responseHandler</code> - async operation callback handler</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>Price</i> - price of single product or average price if there are multiple prices for the product</dd>
     * <dd><i>AggregatedOffer</i> - array of aggregated offers</dd>
     * <dd><i>Retailer</i> - retailer id</dd>
     * <dd><i>RetailerName</i> - retailer name</dd>
     * <dd><i>OfferID</i> - Id of the offer to pass to offers service</dd>
     * <dd><i>CurrentPrice</i> - Current price</dd>
     * <dd><i>RecordDate</i> - Date of offer</dd>
     * <dd><i>URL</i> - URL to offer page at retailer (deep link)</dd>
     * <dd><i>StoreURL</i> – Store URL</dd>
     * <dt><b>When invalid <code>productID</code> or <code>upc</code> provided:</b></dt>
     * Error: HDProductIDMissing (4001)
     * <dt><b>When <code>pageIndex</code> is invalid:</b></dt>
     * Error: WrongPageSettings (1003)
     * <dt><b>When <code>pageSize</code> is invalid:</b></dt>
     * Error: WrongPageSettings (1003)
     * <dt><b>When <code>pageIndex</code> and <code>pageSize</code> are valid, but no data is found:</b></dt>
     * </dl>
     *
     * @param upc                UPC product code.
     * @param countryISOCode     ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned.
     * @param pageIndex          Page index (0 - no paging).
     * @param pageSize           Page size (allowed range 0-30).
     * @param sortOrder          Sort order (1 - by distance, 2 - by price).
     * @param filter             Filter (1 - retailers, 2 - products, 3 - retailers and products).
     * @param maxPrice           Max price value.
     * @param responseHandler    An asynchronous completion handler.
     *
     */
    public static native void getProductInfo(String productID,
                                             String upc,
                                             String countryISOCode,
                                             int pageIndex,
                                             int pageSize,
                                             int sortOrder,
                                             int filter,
                                             float maxPrice,
                                             boolean considerSeen,
                                             int seenRefreshPeriod,
                                             ResponseHandler responseHandler);

    /**
     * Gets a product info details for a product.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>productID</code> - product id</dd>
     * <dd><code>upc</code> - UPC product code</dd>
     * <dd><code>countryISOCode</code> - ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned</dd>
     * <dd><code>pageIndex</code> - page number (any value). 0 - unpaged by default</dd>
     * <dd><code>pagesize</code> - page size (valid range includes 1..30)</dd>
     * <dd><code>maxPrice</code> - max price value, 0 or less - ignored</dd>
     * <dd><code>responseHandler</code> - async operation callback handler</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>Price</i> - price of single product or average price if there are multiple prices for the product</dd>
     * <dd><i>AggregatedOffer</i> - array of aggregated offers</dd>
     * <dd><i>Retailer</i> - retailer id</dd>
     * <dd><i>RetailerName</i> - retailer name</dd>
     * <dd><i>OfferID</i> - Id of the offer to pass to offers service</dd>
     * <dd><i>CurrentPrice</i> - Current price</dd>
     * <dd><i>RecordDate</i> - Date of offer</dd>
     * <dd><i>URL</i> - URL to offer page at retailer (deep link)</dd>
     * <dd><i>StoreURL</i> – Store URL</dd>
     * <dt><b>When <code>pageIndex</code> or <code>pageSize</code> is incorrect:</b></dt>
     * 1003: "Wrong parameters. Check the page index and page size.|XXXXXXXX"
     * <dt><b>When product was not found</b></dt>
     * 4001: "Product does not exist.|XXXXXXXXXX"
     * </dl>
     *
     * @param productID          Product ID.
     * @param upc                UPC product code.
     * @param countryISOCode     ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned.
     * @param pageIndex          Page index (page number, 0 - unpaged).
     * @param pageSize           Page size (valid range includes 1..30).
     * @param maxPrice           Max price value.
     * @param responseHandler    An asynchronous completion handler.
     *
     */
    public static native void getProductInfo(String productID,
                                             String upc,
                                             String countryISOCode,
                                             int pageIndex,
                                             int pageSize,
                                             float maxPrice,
                                             boolean considerSeen,
                                             int seenRefreshPeriod,
                                             ResponseHandler responseHandler);

    /**
     * Gets a product info details for a product.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>productID</code> - Product ID</dd>
     * <dd><code>imageWidth</code> - image width (use 0 to skip)</dd>
     * <dd><code>imageHeight</code> - image height (use 0 to skip)</dd>
     * <dd><code>considerSeen</code> - boolean flag if seen products should be considered</dd>
     * <dd><code>seenRefreshPeriod</code> - period in which the seen list is considered</dd>
     * <dd><code>responseHandler</code> - async operation callback handler</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>ProductID</i> – product id</dd>
     * <dd><i>ImageWidth</i> – image width</dd>
     * <dd><i>ImageHeight</i> – image height</dd>
     * <dd><i>Brand</i> – product brand</dd>
     * <dd><i>UPC</i> – UPC product code</dd>
     * <dd><i>ProductName</i> – product name</dd>
     * <dd><i>Description</i> – product description</dd>
     * <dd><i>Thumbnail</i> – product thumbnail</dd>
     * <dd><i>Image</i> – product image</dd>
     * <dt><b>When invalid <code>productID</code> provided:</b></dt>
     * Error: HDProductIDMissing (4001)
     * </dl>
     *
     * @param productID          Product ID.
     * @param imageWidth         Output image width (0 - no image necessary (e.g. just linked images)).
     * @param imageHeight        Output image height (0 - no image necessary (e.g. just linked images)).
     * @param considerSeen       Consider Seen products.
     * @param seenRefreshPeriod  Seen products refresh period (1..60 days).
     * @param responseHandler    An asynchronous completion handler.
     *
     */
    public static native void getProductInfo(String productID, int imageWidth, int imageHeight, boolean considerSeen, int seenRefreshPeriod, ResponseHandler responseHandler);

    /**
     * Gets offers for a product. Offers provide up to the instant price availability information
     * from various retail outlets.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>countryISOCode</code> - ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned</dd>
     * <dd><code>languageISOCode</code> - ISO 639-1 code, e.g. en-US. If language is NULL current language will be used.</dd>
     * <dd><code>upc</code> - UPC product code (e.g. 0688629819625)</dd>
     * <dd><code>pageIndex</code> - page number (any value). 0 unpaged by default</dd>
     * <dd><code>responseHandler</code> - async operation callback handler</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>ProductID</i> - product identifier</dd>
     * <dd><i>Price</i> - price of single product or average price if there are multiple prices for the product</dd>
     * <dd><i>AggregatedOffer</i> - array of aggregated offers</dd>
     * <dd><i>Retailer</i> - retailer id</dd>
     * <dd><i>RetailerName</i> - retailer name</dd>
     * <dd><i>OfferID</i> - Id of the offer to pass to offers service</dd>
     * <dd><i>CurrentPrice</i> - Current price</dd>
     * <dd><i>RecordDate</i> - Date of offer</dd>
     * <dd><i>URL</i> - URL to offer page at retailer (deep link)</dd>
     * <dt><b>When there are no offers for the product:</b></dt>
     * [] - Empty result
     * <dt><b>When pageIndex is incorrect:</b></dt>
     * 1003: "Wrong parameters. Check the page index and page size.|XXXXXXXX"
     * <dt><b>When retailer with <code>retailerID</code> does not exist:</b></dt>
     * 4003: "Store does not exist.|XXXXXXXXXXX"
     * <dt><b>When product with <code>productID</code> does not exist:</b></dt>
     * 4001: "Product does not exist.|XXXXXXXXXXX"
     * </dl>
     *
     * @param upc                The upc of the product.
     * @param countryISOCode     ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned.
     * @param languageISOCode    Language code.
     * @param pageIndex          Page Index.
     * @param responseHandler    An asynchronous completion handler.
     */
    public static native void getOffersByUPC(String upc, String countryISOCode, String languageISOCode, int pageIndex, ResponseHandler responseHandler);

    /**
     * Gets offers for a product, paged and sorted.
     *
     * @param upc                The upc of the product.
     * @param countryISOCode     ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned.
     * @param languageISOCode    Language code.
     * @param pageIndex          Page Index.
     * @param pageSize           Page size.
     * @param sortOrder          Sort order.
     * @param responseHandler    An asynchronous completion handler.
     */
    public static native void getOffersByUPC(String upc, String countryISOCode, String languageISOCode, int pageIndex, int pageSize, int sortOrder, ResponseHandler responseHandler);

    /**
     * Gets offers for a product.
     *
     * @param upc                The upc of the product.
     * @param responseHandler    An asynchronous completion handler.
     */
    public static native void getOffersByUPC(String upc, ResponseHandler responseHandler);

    /**
     * Gets offers from a retailer.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>countryISOCode</code> - ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned</dd>
     * <dd><code>languageISOCode</code> - ISO 639-1 code, e.g. en-US. If language is NULL current language will be used.</dd>
     * <dd><code>retailerID</code> - retailer identifier</dd>
     * <dd><code>pageIndex</code> - any value. 0 - unpaged by default</dd>
     * <dd><code>pagesize</code> - size of page, valid range 1..30</dd>
     * <dd><code>sortOrder</code> - SortOrder value, 1 - by distance, 2 - by price</dd>
     * <dd><code>responseHandler</code> - async operation callback handler</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>ProductID</i> - product identifier</dd>
     * <dd><i>Image</i> - Default (largest) linked product image URL</dd>
     * <dd><i>ProductName</i> - Product name</dd>
     * <dt><b>When invalid <code>productID</code> or <code>upc</code> provided:</b></dt>
     * 1003: "Wrong parameters. Check the page index and page size.|XXXXXXXX"
     * </br>
     * Error: HDProductIDMissing (4001)
     * </br>
     * Error: WrongPageSettings (1003)
     * </dl>
     *
     * @param retailerID         Retailer Id.
     * @param countryISOCode     ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned.
     * @param languageISOCode    Language code.
     * @param pageIndex          Page Index.
     * @param pageSize           Page size.
     * @param sortOrder          Sort order (1 - by distance, 2 - by price).
     * @param responseHandler    An asynchronous completion handler.
     */
    public static native void getOffersByRetailer(String retailerID, String countryISOCode, String languageISOCode, int pageIndex, int pageSize, int sortOrder, ResponseHandler responseHandler);

    /**
     * Gets offers from a retailer.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>countryISOCode</code> - ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned</dd>
     * <dd><code>languageISOCode</code> - ISO 639-1 code, e.g. en-US. If language is NULL current language will be used.</dd>
     * <dd><code>retailerID</code> - retailer identifier</dd>
     * <dd><code>pageIndex</code> - any value. 0 - unpaged by default</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>ProductID</i> - product identifier</dd>
     * <dd><i>Image</i> - Default (largest) linked product image URL</dd>
     * <dd><i>ProductName</i> - Product name</dd>
     * <dt><b>When there are no products close from a retailer:</b></dt>
     * [] - Empty result
     * <dt><b>When pageIndex or pageSize are incorrect:</b></dt>
     * 1003: "Wrong parameters. Check the page index and page size.|XXXXXXXX"
     * <dt><b>When retailer with <code>retailerID</code> provided does not exist:</b></dt>
     * 4003: "Store does not exist.|XXXXXXXXXXX"
     * </dl>
     *
     * @param retailerID         Retailer Id.
     * @param countryISOCode     ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned.
     * @param languageISOCode    Language code.
     * @param pageIndex          Page Index.
     * @param responseHandler    An asynchronous completion handler.
     */
    public static native void getOffersByRetailer(String retailerID, String countryISOCode, String languageISOCode, int pageIndex, ResponseHandler responseHandler);

    /**
     * Gets offers from a retailer.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>retailer</code> - retailer name</dd>
     * <dd><code>responseHandler</code> - async operation callback handler</dd>
     * </dl>
     *
     * @param retailerName      A name of the retailer.
     * @param responseHandler   An asynchronous completion handler.
     */
    public static native void getOffersByRetailer(String retailerName, ResponseHandler responseHandler);

    /**
     * Gets offers for a product. Offers provide up to the instant price availability information
     * from various retail outlets.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>productName</code> - Product Name (e.g. Rio).</dd>
     * <dd><code>pagesize</code> - Size of page, range 1..30. If pageSize is invalid or missing,
     *         default value (15) is used for <code>pageSize</code>.</dd>
     * <dd><code>pageIndex</code> - Any value. 0 – unpaged by default.</dd>
     * <dd><code>countryISOCode</code> - ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned.</dd>
     * <dd><code>languageISOCode</code> - ISO 639-1 code, e.g. "en-US". If language is NULL current language will be used.</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>ProductID</i> - product identifier</dd>
     * <dd><i>Image</i> - Default (largest) linked product image URL</dd>
     * <dd><i>ProductName</i> - Product name</dd>
     * <dt><b>When product with <code>productID</code> does not exist:</b></dt>
     * 4001: "Product does not exist.|XXXXXXXXXXX"
     * </dl>
     *
     * @param productName       Product name.
     * @param countryISOCode    ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned.
     * @param languageISOCode   Language code.
     * @param pageIndex         Page index.
     * @param pageSize          Size of page.
     * @param sortOrder         Sort order (1 - by distance, 2 - by price).
     * @param responseHandler   An asynchronous completion handler.
     */
    public static native void getOffersByProductName(String productName, String countryISOCode, String languageISOCode, int pageIndex, int pageSize, int sortOrder, ResponseHandler responseHandler);

    /**
     * Gets offers for a product. Offers provide up to the instant price availability information
     * from various retail outlets.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>productName</code> - Product Name (e.g. Rio).</dd>
     * <dd><code>pageIndex</code> - Any value. 0 – unpaged by default.</dd>
     * <dd><code>countryISOCode</code> - ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned.</dd>
     * <dd><code>languageISOCode</code> - ISO 639-1 code, e.g. "en-US". If language is NULL current language will be used.</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>ProductID</i> - product identifier</dd>
     * <dd><i>Image</i> - Default (largest) linked product image URL</dd>
     * <dd><i>ProductName</i> - Product name</dd>
     * <dt><b>When product with <code>productID</code> does not exist:</b></dt>
     * 4001: "Product does not exist.|XXXXXXXXXXX"
     * </dl>
     *
     * @param productName       Product name.
     * @param countryISOCode    ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned.
     * @param languageISOCode   Language code.
     * @param pageIndex         Page index.
     * @param responseHandler   An asynchronous completion handler.
     */
    public static native void getOffersByProductName(String productName, String countryISOCode, String languageISOCode, int pageIndex, ResponseHandler responseHandler);

    /**
     * Gets offers for a product. Offers provide up to the instant price availability information
     * from various retail outlets.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>productName</code> - Product Name (e.g. Rio).</dd>
     * <dd><code>responseHandler</code> - async operation callback handler</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>ProductID</i> - product identifier</dd>
     * <dd><i>Image</i> - Default (largest) linked product image URL</dd>
     * <dd><i>ProductName</i> - Product name</dd>
     * <dt><b>When product with <code>productID</code> does not exist:</b></dt>
     * 4001: "Product does not exist.|XXXXXXXXXXX"
     * </dl>
     *
     * @param productName        product name
     * @param responseHandler    async operation callback handler
     */
    public static native void getOffersByProductName(String productName, ResponseHandler responseHandler);

    /**
     * Gets the products which are offered at retailers in (and around) a particular area.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>retailerName</code> - Retailer Name</dd>
     * <dd><code>pageIndex</code> - Page index: Any value. 0 – unpaged by default.</dd>
     * <dd><code>pageSize</code> - Size of page, range 1..30. If pageSize is invalid or missing,
     *         default value (15) is used for <code>pageSize</code>.</dd>
     * <dd><code>countryISOCode</code> - ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned</dd>
     * <dd><code>languageISOCode</code> - ISO 639-1 code, e.g. en-US. If language is NULL current language will be used.</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>ProductID</i> - product identifier</dd>
     * <dd><i>Image</i> - Default (largest) linked product image URL</dd>
     * <dd><i>ProductName</i> - Product name</dd>
     * <dt><b>When there are no products close from a retailer:</b></dt>
     * [] - Empty result
     * <dt><b>When pageIndex or pageSize are incorrect:</b></dt>
     * 1003: "Wrong parameters. Check the page index and page size.|XXXXXXXX"
     * <dt><b>When retailer with <code>retailerID</code> provided does not exist:</b></dt>
     * 4003: "Store does not exist.|XXXXXXXXXXX"
     * </dl>
     *
     * @param retailerName       Retailer name.
     * @param countryISOCode     ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned.
     * @param languageISOCode    Language code.
     * @param pageIndex          Page Index.
     * @param pageSize           Page size.
     * @param sortOrder          Sort order.
     * @param responseHandler    An asynchronous completion handler.
     */
    public static native void getOffersByKeyword(String retailerName, String countryISOCode, String languageISOCode, int pageIndex, int pageSize, int sortOrder, ResponseHandler responseHandler);

    /**
     * Gets the products which are offered at retailers in (and around) a particular area.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>retailerName</code> - Retailer Name</dd>
     * <dd><code>pageIndex</code> - Page index: Any value. 0 – unpaged by default.</dd>
     * <dd><code>countryISOCode</code> - ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned</dd>
     * <dd><code>languageISOCode</code> - ISO 639-1 code, e.g. en-US. If language is NULL current language will be used.</dd>
     * <dd><code>responseHandler</code> - async operation callback handler</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>ProductID</i> - product identifier</dd>
     * <dd><i>Image</i> - Default (largest) linked product image URL</dd>
     * <dd><i>ProductName</i> - Product name</dd>
     * <dt><b>When there are no products close from a retailer:</b></dt>
     * [] - Empty result
     * <dt><b>When pageIndex or pageSize are incorrect:</b></dt>
     * 1003: "Wrong parameters. Check the page index and page size.|XXXXXXXX"
     * <dt><b>When retailer with <code>retailerID</code> provided does not exist:</b></dt>
     * 4003: "Store does not exist.|XXXXXXXXXXX"
     * </dl>
     *
     * @param retailerName       Retailer name.
     * @param countryISOCode     ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned.
     * @param languageISOCode    Language code.
     * @param pageIndex          Page index.
     * @param responseHandler    An asynchronous completion handler.
     */
    public static native void getOffersByKeyword(String retailerName, String countryISOCode, String languageISOCode, int pageIndex, ResponseHandler responseHandler);

    /**
     * Gets the products which are offered at retailers in (and around) a particular area.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>retailerName</code> - Retailer Name</dd>
     * <dd><code>responseHandler</code> - async operation callback handler</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>ProductID</i> - product identifier</dd>
     * <dd><i>Image</i> - Default (largest) linked product image URL</dd>
     * <dd><i>ProductName</i> - Product name</dd>
     * <dt><b>When there are no products close from a retailer:</b></dt>
     * [] - Empty result
     * <dt><b>When retailer with <code>retailerID</code> provided does not exist:</b></dt>
     * 4003: "Store does not exist.|XXXXXXXXXXX"
     * </dl>
     *
     * @param retailerName      retailer name
     * @param responseHandler   async operation callback handler
     */
    public static native void getOffersByKeyword(String retailerName, ResponseHandler responseHandler);

    /**
     * Gets the store location data.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>productID</code> - Product ID</dd>
     * <dd><code>upc</code> - UPC product code</dd>
     * <dd><code>currencyISOCode</code> - ISO 4217 alpha code (3 symbols), e.g. USD - if null, default region currency.</dd>
     * <dd><code>countryISOCode</code> - ISO 3166-1 alpha-2 code, e.g. US. If null, widest set of data is returned</dd>
     * <dd><code>zipCode</code> - Postal/ZIP code for searching based on zipCode center.</dd>
     * <dd><code>radius</code> - Must be within the allowed range 1 to 500. Output in miles.</dd>
     * <dd><code>responseHandler</code> - async operation callback handler.</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>Retailers</i> - array representing data for a retailer.</dd>
     * <dd><i>OfferID</i> - Offer Id.</dd>
     * <dd><i>RetailerID</i> - Retailer Id.</dd>
     * <dd><i>RetailerName</i> - Retailer name.</dd>
     * <dd><i>Price</i> - price of single product.</dd>
     * <dd><i>RecordDate</i> - Date of offer.</dd>
     * <dd><i>URL</i> - URL to offer page at retailer (deep link).</dd>
     * <dd><i>StoreName</i> – Store name.</dd>
     * <dd><i>StoreType</i> – Store type name.</dd>
     * <dd><i>Address</i> – Address for search opt.</dd>
     * <dt><b>When not products available within given radius:</b></dt>
     * Error: NoProductAvailableForRetailers (4100)
     * </dl>
     *
     * @param productID       Product ID.
     * @param upc             UPC product code.
     * @param currencyISOCode Optional ISO 4217 alpha code (3 symbols), e.g. USD - if null, default region currency.
     * @param countryISOCode  Alpha code representing country (e.g "US" for USA).
     * @param zipCode         15 char string = postal/ZIP code for searching based on zipCode center.
     * @param radius          Must be within the allowed range 0 to 500. Output in miles.
     * @param responseHandler An asynchronous completion handler.
     */
    public static native void getProductInStores(String productID, String upc, String currencyISOCode, String countryISOCode, String zipCode, float radius, ResponseHandler responseHandler);

    /**
     * Gets the watch list items.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>currencyISOCode</code> - ISO 4217 alpha code (3 symbols), e.g. USD - if null, default region currency.</dd>
     * <dd><code>countryISOCode</code> - Alpha code representing country (e.g "US" for USA).</dd>
     *
     * <dd><code>pageIndex</code> - Any value. 0 – unpaged by default.</dd>
     * <dd><code>pageSize</code> - Size of page.</dd>
     * <dd><code>responseHandler</code> - async operation callback handler.</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd><i>Results</i> - watch list array.</dd>
     * <dd><i>Price</i> - price of single product.</dd>
     * </dl>
     *
     * @param pageIndex       Page index.
     * @param pageSize        Page size. Range: 1-20.
     * @param currencyISOCode Optional ISO 4217 alpha code (3 symbols), e.g. USD - if null, default region currency
     * @param countryISOCode  Alpha code representing country (e.g "US" for USA).
     * @param responseHandler An asynchronous completion handler.
     */
    public static native void getPriceWatchList(int pageIndex, int pageSize, String currencyISOCode, String countryISOCode, ResponseHandler responseHandler);


    /**
     * Adds to or updates product in price watch list.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>productID</code> - Product ID</dd>
     * <dd><code>minPrice</code> - Minimal price to set threshold.</dd>
     * <dd><code>maxPrice</code> - Max price to set threshold.</dd>
     * <dd><code>lat</code> - latitude</dd>
     * <dd><code>long</code> - longitude</dd>
     * <dd><code>flags</code> - any combination of flags:</dd>
     * <dd>SERVICE_PRICE_WATCH_FLAG_MIN_PRICE (1)</dd>
     * <dd>SERVICE_PRICE_WATCH_FLAG_TIME_LIMIT (2)</dd>
     * <dd><code>responseHandler</code> - async operation callback handler.</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd>full information about product added to price watch list.</dd>
     * <dt><b>When incorrect data are provided</b></dt>
     * Error: HDProductIDMissing (4001)
     * </dl>
     *
     * @param productID          Product ID.
     * @param minPrice           If SERVICE_PRICE_WATCH_FLAG_MIN_PRICE, this parameter must be specified. Minimal price to set threshold, for instance 0.01.
     * @param maxPrice           If !SERVICE_PRICE_WATCH_FLAG_MIN_PRICE, this parameter must be specified. Max price to set threshold, for instance 10000.
     * @param latitude           Latitude of user's location, e.g. 42.648
     * @param longitude          Longitude of user's location, e.g. -71.22
     * @param watchName          Defines watch name
     * @param requestStatus      Mask of notification options:
     *                           SERVICE_PRICE_WATCH_FLAG_MIN_PRICE = 1 - if set, min price is filled
     *                           SERVICE_PRICE_WATCH_FLAG_TIME_LIMIT = 2 - sets service will remove item after 60 days
     * @param responseHandler    An asynchronous completion handler.
     *
     * @see ResponseHandler
     */
    public static native void addOrUpdatePriceWatchList(String productID, float minPrice, float maxPrice, String latitude, String longitude, String watchName, int requestStatus, ResponseHandler responseHandler);

    /**
     * Adds to or updates product in price watch list.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>productID</code> - Product ID</dd>
     * <dd><code>price</code> - Price to set threshold.</dd>
     * <dd><code>currencyISOCode</code> - ISO 4217 alpha code (3 symbols), e.g. USD - if null, default region currency.</dd>
     * <dd><code>countryISOCode</code> - Alpha code representing country (e.g "US" for USA).</dd>
     * <dd><code>flags</code> - any combination of flags:</dd>
     * <dd>SERVICE_PRICE_WATCH_FLAG_MIN_PRICE (1)</dd>
     * <dd>SERVICE_PRICE_WATCH_FLAG_TIME_LIMIT (2)</dd>
     * <dd><code>responseHandler</code> - async operation callback handler.</dd>
     * <dt><b>Fields returned:</b></dt>
     * <dd>full information about product added to price watch list.</dd>
     * <dt><b>When incorrect data are provided</b></dt>
     * Error: HDProductIDMissing (4001)
     * </dl>
     *
     * @param productID          Product ID.
     * @param price              Price to set threshold.
     * @param currencyISOCode    Optional ISO 4217 alpha code (3 symbols), e.g. USD - if null, default region currency.
     * @param countryISOCode     Alpha code representing country (e.g "US" for USA).
     * @param requestStatus      Mask of notification options:
     *                           SERVICE_PRICE_WATCH_FLAG_MIN_PRICE = 1 - if set, min price is filled
     *                           SERVICE_PRICE_WATCH_FLAG_TIME_LIMIT = 2 - sets service will remove item after 60 days
     * @param responseHandler    An asynchronous completion handler.
     *
     * @see ResponseHandler
     */
    public static native void addOrUpdatePriceWatchList(String productID, float price, String currencyISOCode, String countryISOCode, int requestStatus, ResponseHandler responseHandler);

    /**
     * Gets product data from price watch list.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>productID</code> - Product ID</dd>
     * <dd><code>currencyISOCode</code> - ISO 4217 alpha code (3 symbols), e.g. USD - if null, default region currency.</dd>
     * <dd><code>countryISOCode</code> - Alpha code representing country (e.g "US" for USA).</dd>
     * <dd><code>responseHandler</code> - An asynchronous completion handler.</dd>
     * </dl>
     *
     * @param productID          Product ID.
     * @param currencyISOCode    Optional ISO 4217 alpha code (3 symbols), e.g. USD - if null, default region currency
     * @param countryISOCode     Alpha code representing country (e.g "US" for USA).
     * @param responseHandler    An asynchronous completion handler.
     */
    public static native void getWatchedItem(String productID, String currencyISOCode, String countryISOCode, ResponseHandler responseHandler);

    /**
     * Removes product data from price watch list.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>productID</code> - Product ID</dd>
     * <dd><code>currencyISOCode</code> - ISO 4217 alpha code (3 symbols), e.g. USD - if null, default region currency.</dd>
     * <dd><code>countryISOCode</code> - Alpha code representing country (e.g "US" for USA).</dd>
     * <dd><code>responseHandler</code> - An asynchronous completion handler.</dd>
     * </dl>
     *
     * @param productID          Product ID.
     * @param currencyISOCode    Optional ISO 4217 alpha code (3 symbols), e.g. USD - if null, default region currency
     * @param countryISOCode     Alpha code representing country (e.g "US" for USA).
     * @param responseHandler    An asynchronous completion handler.
     */
    public static native void removeFromPriceWatchList(String productID, String currencyISOCode, String countryISOCode, ResponseHandler responseHandler);

    /**
     * Gets the validation state.
     * Checks whether the service is supported for the current region and whether it is ready for use.
     *
     * @return Returns the boolean validation state.
     */
    public static native boolean isValid();
}
