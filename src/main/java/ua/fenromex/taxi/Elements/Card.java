package ua.fenromex.taxi.Elements;

/**
 * The bound payment card and the merchant parameters for it. Every field starts as "", because
 * callers compare them with equals("") without a null check.
 */
public class Card {

    public String recToken = "";
    public String cardType = "";
    public String cardPan = "";
    public String cardHolder = "";
    public String holdTime = "";
    public String clientEmail = "";
    public String merchantAccount = "";
    public String merchantKey = "";
    public String merchantDomainName = "";
    public String merchantTransactionSecureType = "";
    public String apiVersion = "";
    public String currency = "";
    public String clientPercent = "";
    public String clientCountry = "";
    public String serviceUrl = "";
}
