/*
 * Holds one invoice as a mutable bean: header details, money amounts kept as strings, the invoice
 * date as a long and as a preformatted string, two lists of InvoiceItem and a selection flag.
 * Every getter returns its field directly and every setter overwrites it, so no value is derived
 * from another or checked. InvoiceListRecyclerAdapter reads the number, status, total, customer,
 * company name and date to fill one list row. It formats the date and prefixes the currency symbol
 * there, not here.
 */
package zalnono.salescrmpro.adapters;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Invoice {
    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Shown by the list adapter in its matter-name view, while customerName goes to the
     * client-name view.
     */
    private String companyName;
    /**
     * Kept apart from invoiceNumber: the list row shows invoiceNumber after "#", not this value.
     */
    private int invoiceId;

    public int getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(int invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getTaxPercent() {
        return taxPercent;
    }

    public void setTaxPercent(String taxPercent) {
        this.taxPercent = taxPercent;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getInvoiceTotal() {
        return invoiceTotal;
    }

    public void setInvoiceTotal(String invoiceTotal) {
        this.invoiceTotal = invoiceTotal;
    }

    public String getInvoiceTotalInWords() {
        return invoiceTotalInWords;
    }

    public void setInvoiceTotalInWords(String invoiceTotalInWords) {
        this.invoiceTotalInWords = invoiceTotalInWords;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public int getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(int invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public int getDiscountType() {
        return discountType;
    }

    public void setDiscountType(int discountType) {
        this.discountType = discountType;
    }

    public long getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(long invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * Hands back the stored list itself, so items the caller adds or removes change this invoice
     * too; null until a list has been set.
     */
    public ArrayList<InvoiceItem> getInvoiceItemsList() {
        return invoiceItemsList;
    }

    public void setInvoiceItemsList(ArrayList<InvoiceItem> invoiceItemsList) {
        this.invoiceItemsList = invoiceItemsList;
    }

    public ArrayList<InvoiceItem> getInvoiceOutpocketItemsList() {
        return invoiceOutpocketItemsList;
    }

    public void setInvoiceOutpocketItemsList(ArrayList<InvoiceItem> invoiceOutpocketItemsList) {
        this.invoiceOutpocketItemsList = invoiceOutpocketItemsList;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public Bitmap getBusinessLogo() {
        return businessLogo;
    }

    public void setBusinessLogo(Bitmap businessLogo) {
        this.businessLogo = businessLogo;
    }

    public String getInvoiceDateFormatted() {
        return invoiceDateFormatted;
    }

    public void setInvoiceDateFormatted(String invoiceDateFormatted) {
        this.invoiceDateFormatted = invoiceDateFormatted;
    }

    /**
     * Money and tax values are strings, so any arithmetic or rounding happens before they are set;
     * the list row prints invoiceTotal exactly as stored after the currency symbol, e.g. "$
     * 120.50".
     */
    private String businessName;
    private String customerName;
    private String subTotal;
    private String taxType;
    private String taxPercent;
    private String taxAmount;

    public String getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }

    private String discountAmount;
    private String invoiceTotal;

    public String getCreatedUpdatedTime() {
        return createdUpdatedTime;
    }

    public void setCreatedUpdatedTime(String createdUpdatedTime) {
        this.createdUpdatedTime = createdUpdatedTime;
    }

    private String invoiceTotalInWords;
    private String termsAndConditions;
    /**
     * invoiceNumber is what the list row displays, after the invoice title string and "# ".
     */
    private int invoiceNumber;
    private int discountType;
    /**
     * The list adapter hands this to SimpleDateFormat.format, which takes the boxed Long as
     * milliseconds since the epoch; invoiceDateFormatted is not updated when it changes.
     */
    private long invoiceDate;
    private ArrayList<InvoiceItem> invoiceItemsList;
    /**
     * Second item list, separate from invoiceItemsList; both hold InvoiceItem objects and their
     * setters replace the list rather than merge into it.
     */
    private ArrayList<InvoiceItem> invoiceOutpocketItemsList;
    private String emailId;
    private String createdUpdatedTime;

    public int getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(int invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * The list adapter treats 1 as pending, with a Bill button, and any other value as sent, with
     * an Email button.
     */
    private int invoiceStatus;

    private Bitmap businessLogo;
    private String invoiceDateFormatted;
    /**
     * Selection flag with no link to any other field; it starts false.
     */
    private boolean isSelected;
    public String getActualDiscountToShow() {
        return actualDiscountToShow;
    }

    public void setActualDiscountToShow(String actualDiscountToShow) {
        this.actualDiscountToShow = actualDiscountToShow;
    }

    /**
     * Text to display for the discount, set independently of discountAmount and discountType.
     */
    private String actualDiscountToShow;
    private String FeesDescription;
    private String ExpensesDescription;


    public String getFeesDescription() {

        return FeesDescription;
    }

    public void setFeesDescription(String feesDescription) {
        this.FeesDescription = feesDescription;
    }

    public String getExpensesDescription() {

        return ExpensesDescription;
    }

    public void setExpensesDescription(String expensesDescription) {
        this.ExpensesDescription = expensesDescription;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
