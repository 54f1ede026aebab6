/*
 * Holds one invoice line as a mutable bean with two parallel sets of fields: a regular index, name
 * and amount, and an outpocket index, name and amount. It also carries the owning invoice id and
 * an int flag, and nothing links or checks the two sets.
 */
package zalnono.salescrmpro.adapters;

public class InvoiceItem {



    private int serialIndex;
    private String itemName;
    /**
     * Amounts are strings, as in Invoice, so a caller must parse them before any sum.
     */
    private String amount;
    private int invoiceId;
    private int invoiceFlag;
    public int getSerialIndex() {
        return serialIndex;
    }

    public void setSerialIndex(int serialIndex) {
        this.serialIndex = serialIndex;
    }
    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public int getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(int invoiceId) {
        this.invoiceId = invoiceId;
    }

    public int getInvoiceFlag() {
        return invoiceFlag;
    }

    public void setInvoiceFlag(int invoiceFlag) {
        this.invoiceFlag = invoiceFlag;
    }

    public int getSerialOutpocketIndex() {
        return serialOutpocketIndex;
    }

    public void setSerialOutpocketIndex(int serialOutpocketIndex) {
        this.serialOutpocketIndex = serialOutpocketIndex;
    }
    /**
     * The outpocket fields are independent of serialIndex, itemName and amount; an item may fill
     * either set or both.
     */
    private int serialOutpocketIndex;
    private String itemOutpocketName;

    public String getItemOutpocketName() {
        return itemOutpocketName;
    }

    public void setItemOutpocketName(String itemOutpocketName) {
        this.itemOutpocketName = itemOutpocketName;
    }

    public String getOutpocketamount() {
        return Outpocketamount;
    }

    public void setOutpocketamount(String outpocketamount) {
        Outpocketamount = outpocketamount;
    }

    private String Outpocketamount;

}
