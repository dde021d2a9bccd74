/*
 * Stand-in for the TPVV in-app payment SDK (com.lorlavan.tpvvinapplibrary): not the vendor's code.
 * Only the members this app calls. No payment is ever made through it: every payment answers
 * "unpaid" (not available). Only a test, by calling a listener itself, can deliver another answer.
 */
package com.lorlavan.tpvvinapplibrary;

public final class TPVVConfiguration {

    private static String sLicense;
    private static String sEnvironment;
    private static String sFuc;
    private static String sTerminal;
    private static String sCurrency;
    private static String sIdentifier;
    private static String sOrder;
    private static String sAmount;

    private TPVVConfiguration() {
    }

    public static void setLicense(String sValue) { sLicense = sValue; }
    public static void setEnvironment(String sValue) { sEnvironment = sValue; }
    public static void setFuc(String sValue) { sFuc = sValue; }
    public static void setTerminal(String sValue) { sTerminal = sValue; }
    public static void setCurrency(String sValue) { sCurrency = sValue; }

    public static String getLicense() { return sLicense; }
    public static String getEnvironment() { return sEnvironment; }
    public static String getFuc() { return sFuc; }
    public static String getTerminal() { return sTerminal; }
    public static String getCurrency() { return sCurrency; }
    public static String getIdentifier() { return sIdentifier; }
    public static String getOrder() { return sOrder; }
    public static String getAmount() { return sAmount; }

    /* Values the direct-payment fragment reads; nothing here sets them. */
    public static String getOperationType() { return null; }
    public static String getDescription() { return null; }
    public static String getGroup() { return null; }
    public static String getAccountType() { return null; }
    public static String getMerchantUrl() { return null; }
    public static String getUrlOK() { return null; }
    public static String getUrlKO() { return null; }
    public static String getLanguage() { return null; }
    public static String getPaymentMethods() { return null; }
    public static String getMerchantName() { return null; }
    public static String getTitular() { return null; }
    public static String getMerchantDescriptor() { return null; }
    public static String getModule() { return null; }
    public static String getMerchantData() { return null; }
    public static String getPrepaidCard() { return null; }
    public static String getPartialPayment() { return null; }
    public static String getSumTotal() { return null; }
    public static String getShippingAddressPyp() { return null; }
    public static String getTaxReference() { return null; }
    public static String getPackageName() { return null; }
}
