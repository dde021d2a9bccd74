/*
 * Stand-in for the TPVV in-app payment SDK (com.lorlavan.tpvvinapplibrary): not the vendor's code.
 * Only the members this app calls. No payment is ever made through it: every payment answers
 * "unpaid" (not available). Only a test, by calling a listener itself, can deliver another answer.
 */
package com.lorlavan.tpvvinapplibrary;

/** Only a test can make one: the stand-in never produces a successful payment. */
public class ResultResponse {

    private String sAmount;
    private String sAuthorisationCode;
    private String sCardBrand;
    private String sCardCountry;
    private String sCardNumber;
    private String sCardType;
    private String sCurrency;
    private String sDate;
    private String sExpiryDate;
    private String sHour;
    private String sIdentifier;
    private String sLanguage;
    private String sMerchantCode;
    private String sMerchantData;
    private String sOrder;
    private String sResponseCode;
    private String sSecurePayment;
    private String sTerminal;
    private String sTransactionType;

    public String getAmount() { return sAmount; }
    public void setAmount(String sValue) { sAmount = sValue; }
    public String getAuthorisationCode() { return sAuthorisationCode; }
    public void setAuthorisationCode(String sValue) { sAuthorisationCode = sValue; }
    public String getCardBrand() { return sCardBrand; }
    public void setCardBrand(String sValue) { sCardBrand = sValue; }
    public String getCardCountry() { return sCardCountry; }
    public void setCardCountry(String sValue) { sCardCountry = sValue; }
    public String getCardNumber() { return sCardNumber; }
    public void setCardNumber(String sValue) { sCardNumber = sValue; }
    public String getCardType() { return sCardType; }
    public void setCardType(String sValue) { sCardType = sValue; }
    public String getCurrency() { return sCurrency; }
    public void setCurrency(String sValue) { sCurrency = sValue; }
    public String getDate() { return sDate; }
    public void setDate(String sValue) { sDate = sValue; }
    public String getExpiryDate() { return sExpiryDate; }
    public void setExpiryDate(String sValue) { sExpiryDate = sValue; }
    public String getHour() { return sHour; }
    public void setHour(String sValue) { sHour = sValue; }
    public String getIdentifier() { return sIdentifier; }
    public void setIdentifier(String sValue) { sIdentifier = sValue; }
    public String getLanguage() { return sLanguage; }
    public void setLanguage(String sValue) { sLanguage = sValue; }
    public String getMerchantCode() { return sMerchantCode; }
    public void setMerchantCode(String sValue) { sMerchantCode = sValue; }
    public String getMerchantData() { return sMerchantData; }
    public void setMerchantData(String sValue) { sMerchantData = sValue; }
    public String getOrder() { return sOrder; }
    public void setOrder(String sValue) { sOrder = sValue; }
    public String getResponseCode() { return sResponseCode; }
    public void setResponseCode(String sValue) { sResponseCode = sValue; }
    public String getSecurePayment() { return sSecurePayment; }
    public void setSecurePayment(String sValue) { sSecurePayment = sValue; }
    public String getTerminal() { return sTerminal; }
    public void setTerminal(String sValue) { sTerminal = sValue; }
    public String getTransactionType() { return sTransactionType; }
    public void setTransactionType(String sValue) { sTransactionType = sValue; }
}
