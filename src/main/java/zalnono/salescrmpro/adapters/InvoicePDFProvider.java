/*
 * Renders an Invoice into an A4 PDF on a background thread and reports the outcome to the Context
 * that created the task. That context must implement GenerateInvoiceListener. The constructor
 * captures the context, the invoice and the currency symbol. doInBackground then creates a
 * timestamped file under a folder on external storage and writes, top to bottom: a banner rule,
 * the business name, the date and invoice number, the bill-to line, the fee section, the
 * out-of-pocket section, the subtotal, optional discount and tax lines, the total and the total in
 * words. A MyFooter page event draws a branding line above the content and the invoice's terms
 * below it on each page. An IOException or DocumentException is kept as text in mException, and
 * onPostExecute passes that text and the file to the listener on the UI thread.
 */
package zalnono.salescrmpro.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import zalnono.salescrmpro.AppController;

public class InvoicePDFProvider extends AsyncTask<Void, Void, Void> {
    private Context mContext;
    private Invoice mInvoice;
    /**
     * Evaluated once, when the class is loaded; the external storage root is not looked up again
     * for later tasks.
     */
    private static final String FILE_PATH = Environment.getExternalStorageDirectory().getPath();
    private static final String FILE_FOLDER = "SALES_CRM_BILLING";
    /**
     * Stays null until doInBackground builds the path. If a failure comes after that point, this
     * still refers to a partial or empty file, so receivers must check the error text before using
     * it.
     */
    private File mFinalPdfFile = null;
    /**
     * An empty string means success; on failure it holds the caught exception's toString().
     */
    private String mException;
    private GenerateInvoiceListener mGenerateInvoiceListener;
    private String mCurrency;

    public InvoicePDFProvider(Context context, Invoice invoice) {
        this.mContext = context;
        this.mInvoice = invoice;
        this.mException = "";

        // Read once at construction, falling back to "$" when unset; the zero amounts of empty
        // sections and the fixed-amount discount line use it.
        this.mCurrency = AppController.getInstance().getPrefsManager().getString("default_currency_symbol", "$");

        // The cast is done here so that a context that cannot receive the result fails when the
        // task is built rather than after the work is done. The rethrown exception names the
        // offending context.
        try {
            mGenerateInvoiceListener = (GenerateInvoiceListener) mContext;
        } catch (ClassCastException e) {
            throw new ClassCastException(mContext.toString()
                    + " must implement GenerateInvoiceListener");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs off the UI thread and always returns null; the outcome reaches onPostExecute only
     * through mFinalPdfFile and mException.
     */
    @Override
    protected Void doInBackground(Void... params) {
        FileOutputStream file = null;
        try {

            File customerDirectory = new File(FILE_PATH, FILE_FOLDER);
            // The result of mkdirs is not checked. If the folder cannot be made, createNewFile or
            // the FileOutputStream below throws an IOException, which the catch at the end
            // records.
            if (!customerDirectory.exists()) {
                customerDirectory.mkdirs();
            }

            final Date date = new Date();
            // The pattern gives 14 digits, from year down to second, so invoice number 42 yields a
            // name of "42_" followed by those digits. Two runs for the same invoice within the
            // same second produce the same name.
            final String fileDateSuffix = (new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())).format(date);
            final String fileName = mInvoice.getInvoiceNumber() + "_" + fileDateSuffix;

            mFinalPdfFile = new File(customerDirectory.getAbsolutePath() + File.separator + fileName + ".pdf");
            // The boolean result is ignored. If the file already exists, the FileOutputStream
            // opened next truncates it and writes over it.
            mFinalPdfFile.createNewFile();

            file = new FileOutputStream(mFinalPdfFile);

            Document document = new Document();
            // The writer and its page event must be attached before document.open() so that the
            // footer is drawn on the first page as well.
            PdfWriter writer = PdfWriter.getInstance(document, file);
            writer.setPageEvent(new MyFooter());
            writer.setLinearPageMode();
            writer.setFullCompression();
            document.addAuthor("SalesCRM");
            document.addCreationDate();
            document.addProducer();
            document.addCreator("www.vendorsite.example");
            document.addTitle("VendorSite");
            // Set before open() so that the first page is already A4.
            document.setPageSize(PageSize.A4);
            document.open();

            // Three fonts are used throughout: 30 pt bold for the business name and the total, 24
            // pt bold for labels and column headers, and 24 pt normal for values.
            Font mOrderIdFont = new Font(Font.FontFamily.HELVETICA, 30,
                    Font.BOLD, BaseColor.BLACK);

            Font mOrderDateFont = new Font(Font.FontFamily.HELVETICA, 24,
                    Font.BOLD, BaseColor.BLACK);

            Font mCustomerNameFont = new Font(Font.FontFamily.HELVETICA, 24,
                    Font.NORMAL, BaseColor.BLACK);

            // A thick blue rule opens the document, and an identical one closes it.
            LineSeparator ls = new LineSeparator();
            ls.setLineColor(BaseColor.BLUE);
            ls.setLineWidth(20);
            document.add(new Chunk(ls));

            document.add(new Phrase("\n"));
            document.add(new Phrase("\n"));

            Chunk OrderIdChunk = new Chunk(mInvoice.getBusinessName(), mOrderIdFont);
            Paragraph mOrderIdParagraph = new Paragraph(OrderIdChunk);
            mOrderIdParagraph.setAlignment(Paragraph.ALIGN_LEFT);
            document.add(mOrderIdParagraph);

            document.add(new Phrase("\n"));

            PdfPTable tableOne = new PdfPTable(4);
            tableOne.setWidthPercentage(100);
            // Relative widths 1:2:1:2 give each label one sixth and each value one third of the
            // page width.
            tableOne.setWidths(new int[]{1, 2, 1, 2});

            // Date and invoice number row
            Chunk mTextDate = new Chunk("Date : ", mOrderDateFont);
            Paragraph mDateParagraph = new Paragraph(mTextDate);
            // Leading of 0 plus 1 × font size makes each line advance by exactly its font height,
            // 24 pt here.
            mDateParagraph.setLeading(0, 1);
            mDateParagraph.setAlignment(Paragraph.ALIGN_LEFT);
            PdfPCell mDateCell = new PdfPCell();
            mDateCell.addElement(mDateParagraph);
            mDateCell.setBorder(Rectangle.NO_BORDER);
            tableOne.addCell(mDateCell);

            mTextDate = new Chunk(mInvoice.getInvoiceDateFormatted(), mCustomerNameFont);
            mDateParagraph = new Paragraph(mTextDate);
            mDateParagraph.setLeading(0, 1);
            mDateParagraph.setAlignment(Paragraph.ALIGN_LEFT);
            mDateCell = new PdfPCell();
            mDateCell.addElement(mDateParagraph);
            mDateCell.setBorder(Rectangle.NO_BORDER);
            tableOne.addCell(mDateCell);

            mTextDate = new Chunk("Invoice# ", mOrderDateFont);
            mDateParagraph = new Paragraph(mTextDate);
            mDateParagraph.setLeading(0, 1);
            mDateParagraph.setAlignment(Paragraph.ALIGN_LEFT);
            mDateCell = new PdfPCell();
            mDateCell.addElement(mDateParagraph);
            mDateCell.setBorder(Rectangle.NO_BORDER);
            // The "Invoice# " label sits in a one-sixth column, so wrapping is turned off to keep
            // it on one line.
            mDateCell.setNoWrap(true);
            tableOne.addCell(mDateCell);

            mTextDate = new Chunk(String.valueOf(mInvoice.getInvoiceNumber()), mCustomerNameFont);
            mDateParagraph = new Paragraph(mTextDate);
            mDateParagraph.setLeading(0, 1);
            mDateParagraph.setAlignment(Paragraph.ALIGN_LEFT);
            mDateCell = new PdfPCell();
            mDateCell.addElement(mDateParagraph);
            // Pushes the invoice number 40 pt right so that it clears the unwrapped label to its
            // left.
            mDateCell.setPaddingLeft(40);
            mDateCell.setBorder(Rectangle.NO_BORDER);
            tableOne.addCell(mDateCell);

            document.add(tableOne);


            PdfPTable table = new PdfPTable(2);
            table.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.setWidthPercentage(100);
            // Widths 1:3 give the "Bill To : " label a quarter of the width and the customer name
            // three quarters.
            table.setWidths(new int[]{1, 3});

            // Bill-to row
            mTextDate = new Chunk("Bill To : ", mOrderDateFont);
            mDateParagraph = new Paragraph(mTextDate);
            mDateParagraph.setAlignment(Paragraph.ALIGN_LEFT);
            mDateCell = new PdfPCell();
            mDateCell.addElement(mDateParagraph);
            mDateCell.setBorder(Rectangle.NO_BORDER);
            table.addCell(mDateCell);

            mTextDate = new Chunk(mInvoice.getCustomerName(), mCustomerNameFont);
            mDateParagraph = new Paragraph(mTextDate);
            mDateParagraph.setAlignment(Paragraph.ALIGN_LEFT);
            mDateCell = new PdfPCell();
            mDateCell.addElement(mDateParagraph);
            mDateCell.setBorder(Rectangle.NO_BORDER);
            table.addCell(mDateCell);

            document.add(table);

            LineSeparator lineSeparator = new LineSeparator();
            lineSeparator.setLineColor(BaseColor.BLACK);
            lineSeparator.setLineWidth(1);
            document.add(new Chunk(lineSeparator));

            // The fee section takes one of two layouts. With no items, it shows a header and a
            // zero amount. Otherwise it shows a header row of Sr./Particular/Amount followed by
            // one row per item.
            if (mInvoice.getInvoiceItemsList().size() == 0) {
                // No fee items: show the section with a zero amount

                LineSeparator ls1 = new LineSeparator();
                ls1.setLineColor(BaseColor.BLACK);
                ls1.setLineWidth(1);
                document.add(new Chunk(ls1));

                Chunk mFeeHeaderChunk = new Chunk(" A. Professional Fees", mOrderDateFont);
                Paragraph mFeeHeaderParagraph = new Paragraph(mFeeHeaderChunk);
                mFeeHeaderParagraph.setLeading(0, 1);
                mFeeHeaderParagraph.setAlignment(Paragraph.ALIGN_LEFT);
                document.add(mFeeHeaderParagraph);

                Chunk mAmountChunk = new Chunk(mCurrency + " 0.0", mCustomerNameFont);
                Paragraph mAmountParagraph = new Paragraph(mAmountChunk);
                // A leading of zero adds no line advance, so the right-aligned zero amount lands
                // on the same baseline as the section header above it.
                mAmountParagraph.setLeading(0, 0);
                mAmountParagraph.setAlignment(Paragraph.ALIGN_RIGHT);
                document.add(mAmountParagraph);

                LineSeparator ls2 = new LineSeparator();
                ls2.setLineColor(BaseColor.BLACK);
                ls2.setLineWidth(1);
                document.add(new Chunk(ls2));
                document.add(new Phrase("\n"));

            } else {

                Chunk mFeeHeaderChunk = new Chunk(" A. Professional Fees", mOrderDateFont);
                Paragraph mFeeHeaderParagraph = new Paragraph(mFeeHeaderChunk);
                mFeeHeaderParagraph.setLeading(0, 1);
                mFeeHeaderParagraph.setAlignment(Paragraph.ALIGN_LEFT);
                document.add(mFeeHeaderParagraph);

                LineSeparator ls1 = new LineSeparator();
                ls1.setLineColor(BaseColor.BLACK);
                ls1.setLineWidth(1);
                document.add(new Chunk(ls1));

                // Column headers
                PdfPTable FeesTableOne = new PdfPTable(3);
                FeesTableOne.setWidthPercentage(100);
                FeesTableOne.setWidths(new int[]{1, 2, 1});

                mTextDate = new Chunk("Sr.", mOrderDateFont);
                mDateParagraph = new Paragraph(mTextDate);
                mDateParagraph.setLeading(0, 1);
                mDateParagraph.setAlignment(Paragraph.ALIGN_LEFT);
                mDateCell = new PdfPCell();
                mDateCell.addElement(mDateParagraph);
                mDateCell.setBorder(Rectangle.NO_BORDER);
                FeesTableOne.addCell(mDateCell);

                mTextDate = new Chunk("Particular", mOrderDateFont);
                mDateParagraph = new Paragraph(mTextDate);
                mDateParagraph.setLeading(0, 1);
                mDateParagraph.setAlignment(Paragraph.ALIGN_CENTER);
                mDateCell = new PdfPCell();
                mDateCell.addElement(mDateParagraph);
                mDateCell.setBorder(Rectangle.NO_BORDER);
                FeesTableOne.addCell(mDateCell);

                mTextDate = new Chunk("Amount", mOrderDateFont);
                mDateParagraph = new Paragraph(mTextDate);
                mDateParagraph.setAlignment(Paragraph.ALIGN_RIGHT);
                mDateParagraph.setLeading(0, 1);
                mDateCell = new PdfPCell();
                mDateCell.addElement(mDateParagraph);
                mDateCell.setBorder(Rectangle.NO_BORDER);
                FeesTableOne.addCell(mDateCell);

                document.add(FeesTableOne);

                // One row per fee item
                int mCounter = 0;

                for (int i = 0; i < mInvoice.getInvoiceItemsList().size(); i++) {
                    InvoiceItem invoiceItem = mInvoice.getInvoiceItemsList().get(i);
                    // Each item gets its own single-row table rather than a row in one shared
                    // table.
                    PdfPTable FeesTable = new PdfPTable(3);
                    FeesTable.setWidthPercentage(100);
                    FeesTable.setWidths(new int[]{1, 2, 1});

                    mCounter = mCounter + 1;

                    mTextDate = new Chunk(String.valueOf(mCounter), mCustomerNameFont);
                    mDateParagraph = new Paragraph(mTextDate);
                    mDateParagraph.setLeading(0, 1);
                    mDateParagraph.setAlignment(Paragraph.ALIGN_LEFT);
                    mDateCell = new PdfPCell();
                    mDateCell.addElement(mDateParagraph);
                    mDateCell.setBorder(Rectangle.NO_BORDER);
                    FeesTable.addCell(mDateCell);

                    mTextDate = new Chunk(invoiceItem.getItemName(), mCustomerNameFont);
                    mDateParagraph = new Paragraph(mTextDate);
                    mDateParagraph.setLeading(0, 1);
                    mDateParagraph.setAlignment(Paragraph.ALIGN_CENTER);
                    mDateCell = new PdfPCell();
                    mDateCell.addElement(mDateParagraph);
                    mDateCell.setBorder(Rectangle.NO_BORDER);
                    FeesTable.addCell(mDateCell);

                    // The amount string is printed exactly as the item holds it; no currency
                    // symbol is added here, unlike the zero line of an empty section.
                    mTextDate = new Chunk(invoiceItem.getAmount(), mCustomerNameFont);
                    mDateParagraph = new Paragraph(mTextDate);
                    mDateParagraph.setLeading(0, 1);
                    mDateParagraph.setAlignment(Paragraph.ALIGN_RIGHT);
                    mDateCell = new PdfPCell();
                    mDateCell.addElement(mDateParagraph);
                    mDateCell.setBorder(Rectangle.NO_BORDER);
                    FeesTable.addCell(mDateCell);

                    document.add(FeesTable);
                }
            }

            LineSeparator ls2 = new LineSeparator();
            ls2.setLineColor(BaseColor.BLACK);
            ls2.setLineWidth(1);
            document.add(new Chunk(ls2));

            // The out-of-pocket section mirrors the fee section, but reads the out-of-pocket name
            // and amount getters of each InvoiceItem.
            if (mInvoice.getInvoiceOutpocketItemsList().size() == 0) {

                // No out-of-pocket items: show the section with a zero amount
                document.add(new Phrase("\n"));

                Chunk mFeeHeaderChunk = new Chunk(" B. OutPocket Expenses", mOrderDateFont);
                Paragraph mFeeHeaderParagraph = new Paragraph(mFeeHeaderChunk);
                mFeeHeaderParagraph.setLeading(0, 1);
                mFeeHeaderParagraph.setAlignment(Paragraph.ALIGN_LEFT);
                document.add(mFeeHeaderParagraph);

                Chunk mAmountChunk = new Chunk(mCurrency + " 0.0", mCustomerNameFont);
                Paragraph mAmountParagraph = new Paragraph(mAmountChunk);
                mAmountParagraph.setLeading(0, 0);
                mAmountParagraph.setAlignment(Paragraph.ALIGN_RIGHT);
                document.add(mAmountParagraph);

                document.add(new Phrase("\n"));

                LineSeparator ls1 = new LineSeparator();
                ls1.setLineColor(BaseColor.BLACK);
                ls1.setLineWidth(1);
                document.add(new Chunk(ls1));


            } else {

                Chunk mFeeHeaderChunk = new Chunk(" B. OutPocket Expenses", mOrderDateFont);
                Paragraph mFeeHeaderParagraph = new Paragraph(mFeeHeaderChunk);
                mFeeHeaderParagraph.setLeading(0, 1);
                mFeeHeaderParagraph.setAlignment(Paragraph.ALIGN_LEFT);
                document.add(mFeeHeaderParagraph);

                LineSeparator ls1 = new LineSeparator();
                ls1.setLineColor(BaseColor.BLACK);
                ls1.setLineWidth(1);
                document.add(new Chunk(ls1));

                // Column headers
                PdfPTable FeesTableOne = new PdfPTable(3);
                FeesTableOne.setWidthPercentage(100);
                FeesTableOne.setWidths(new int[]{1, 2, 1});

                mTextDate = new Chunk("Sr.", mOrderDateFont);
                mDateParagraph = new Paragraph(mTextDate);
                mDateParagraph.setLeading(0, 1);
                mDateParagraph.setAlignment(Paragraph.ALIGN_LEFT);
                mDateCell = new PdfPCell();
                mDateCell.addElement(mDateParagraph);
                mDateCell.setBorder(Rectangle.NO_BORDER);
                FeesTableOne.addCell(mDateCell);

                mTextDate = new Chunk("Particular", mOrderDateFont);
                mDateParagraph = new Paragraph(mTextDate);
                mDateParagraph.setLeading(0, 1);
                mDateParagraph.setAlignment(Paragraph.ALIGN_CENTER);
                mDateCell = new PdfPCell();
                mDateCell.addElement(mDateParagraph);
                mDateCell.setBorder(Rectangle.NO_BORDER);
                FeesTableOne.addCell(mDateCell);

                mTextDate = new Chunk("Amount", mOrderDateFont);
                mDateParagraph = new Paragraph(mTextDate);
                mDateParagraph.setAlignment(Paragraph.ALIGN_RIGHT);
                mDateParagraph.setLeading(0, 1);
                mDateCell = new PdfPCell();
                mDateCell.addElement(mDateParagraph);
                mDateCell.setBorder(Rectangle.NO_BORDER);
                FeesTableOne.addCell(mDateCell);

                document.add(FeesTableOne);

                // One row per out-of-pocket item
                int mCounter = 0;
                for (int i = 0; i < mInvoice.getInvoiceOutpocketItemsList().size(); i++) {
                    InvoiceItem outpocketItem = mInvoice.getInvoiceOutpocketItemsList().get(i);
                    PdfPTable FeesTable = new PdfPTable(3);
                    FeesTable.setWidthPercentage(100);
                    FeesTable.setWidths(new int[]{1, 2, 1});

                    mCounter = mCounter + 1;

                    mTextDate = new Chunk(String.valueOf(mCounter), mCustomerNameFont);
                    mDateParagraph = new Paragraph(mTextDate);
                    mDateParagraph.setLeading(0, 1);
                    mDateParagraph.setAlignment(Paragraph.ALIGN_LEFT);
                    mDateCell = new PdfPCell();
                    mDateCell.addElement(mDateParagraph);
                    mDateCell.setBorder(Rectangle.NO_BORDER);
                    FeesTable.addCell(mDateCell);

                    mTextDate = new Chunk(outpocketItem.getItemOutpocketName(), mCustomerNameFont);
                    mDateParagraph = new Paragraph(mTextDate);
                    mDateParagraph.setLeading(0, 1);
                    mDateParagraph.setAlignment(Paragraph.ALIGN_CENTER);
                    mDateCell = new PdfPCell();
                    mDateCell.addElement(mDateParagraph);
                    mDateCell.setBorder(Rectangle.NO_BORDER);
                    FeesTable.addCell(mDateCell);

                    mTextDate = new Chunk(outpocketItem.getOutpocketamount(), mCustomerNameFont);
                    mDateParagraph = new Paragraph(mTextDate);
                    mDateParagraph.setLeading(0, 1);
                    mDateParagraph.setAlignment(Paragraph.ALIGN_RIGHT);
                    mDateCell = new PdfPCell();
                    mDateCell.addElement(mDateParagraph);
                    mDateCell.setBorder(Rectangle.NO_BORDER);
                    FeesTable.addCell(mDateCell);

                    document.add(FeesTable);

                }
            }

            LineSeparator ls3 = new LineSeparator();
            ls3.setLineColor(BaseColor.BLACK);
            ls3.setLineWidth(1);
            document.add(new Chunk(ls3));

            document.add(new Phrase("\n"));

            // Sub total
            Chunk mTotalCharges = new Chunk(mInvoice.getSubTotal(), mOrderDateFont);
            Paragraph mTotalChargesParagraph = new Paragraph(mTotalCharges);
            mTotalChargesParagraph.setAlignment(Paragraph.ALIGN_RIGHT);
            mTotalChargesParagraph.setLeading(0, 1);
            document.add(mTotalChargesParagraph);

            document.add(new Phrase("\n"));

            // Discount, shown only when positive
            double discount = 0;

            try {
                // A value that cannot be parsed leaves the discount at 0, and so does "0"; either
                // way the discount line is left out.
                discount = Double.parseDouble(mInvoice.getDiscountAmount());
            } catch (NumberFormatException ignored) {
            }

            if (discount > 0) {
                String discountStr;
                // Discount type 1 means a percentage discount
                if (mInvoice.getDiscountType() == 1) {
                    // For example, a discount amount of "10" with an actual discount of "50.00"
                    // prints "Discount (10%) : 50.00". Any other type, with currency "$" and
                    // amount "25", prints "Discount : $ 25".
                    discountStr = "Discount (" + mInvoice.getDiscountAmount() + "%) : " + mInvoice.getActualDiscountToShow();
                } else {
                    discountStr = "Discount : " + mCurrency + " " + mInvoice.getDiscountAmount();
                }

                Chunk mDiscountChunk = new Chunk(discountStr, mCustomerNameFont);
                Paragraph mDiscountParagraph = new Paragraph(mDiscountChunk);
                mDiscountParagraph.setLeading(0, 1);
                mDiscountParagraph.setAlignment(Paragraph.ALIGN_RIGHT);
                document.add(mDiscountParagraph);
            }

            document.add(new Phrase("\n"));

            // Tax, shown only when positive
            double taxPercent = 0;

            try {
                // As with the discount, an unparseable or zero percentage leaves the tax line out.
                taxPercent = Double.parseDouble(mInvoice.getTaxPercent());
            } catch (NumberFormatException ignored) {
            }

            if (taxPercent > 0) {
                if (mInvoice.getTaxType().length() == 0) {
                    // This writes the default label back into the caller's Invoice object, not
                    // just into this PDF.
                    mInvoice.setTaxType("Tax");
                }
                // For example, type "GST", percent "18" and amount "90" print "GST (18%) : 90".
                String taxStr = mInvoice.getTaxType() + " (" + mInvoice.getTaxPercent() + "%) : " + mInvoice.getTaxAmount();

                Chunk mTaxChunk = new Chunk(taxStr, mCustomerNameFont);
                Paragraph mTaxParagraph = new Paragraph(mTaxChunk);
                mTaxParagraph.setLeading(0, 1);
                mTaxParagraph.setAlignment(Paragraph.ALIGN_RIGHT);
                document.add(mTaxParagraph);
            }

            LineSeparator ls5 = new LineSeparator();
            ls5.setLineColor(BaseColor.BLACK);
            ls5.setLineWidth(1);
            document.add(new Chunk(ls5));

            document.add(new Phrase("\n"));
            document.add(new Phrase("\n"));

            // The total and the total in words are printed as the invoice supplies them, without
            // checking them against the subtotal, discount or tax.
            String payAmountStr = mInvoice.getInvoiceTotal();
            Chunk mPayAmountChunk = new Chunk(payAmountStr, mOrderIdFont);
            Paragraph mPayAmountParagraph = new Paragraph(mPayAmountChunk);
            mPayAmountParagraph.setLeading(0, 1);
            mPayAmountParagraph.setAlignment(Paragraph.ALIGN_RIGHT);
            document.add(mPayAmountParagraph);

            document.add(new Phrase("\n"));

            Chunk mFinalWordChunk = new Chunk(mInvoice.getInvoiceTotalInWords(), mCustomerNameFont);
            Paragraph mFinalWordParagraph = new Paragraph(mFinalWordChunk);
            mFinalWordParagraph.setLeading(0, 1);
            mFinalWordParagraph.setAlignment(Paragraph.ALIGN_RIGHT);
            document.add(mFinalWordParagraph);


            document.add(new Phrase("\n"));

            LineSeparator mLineSeparator = new LineSeparator();
            mLineSeparator.setLineColor(BaseColor.BLUE);
            mLineSeparator.setLineWidth(20);
            document.add(new Chunk(mLineSeparator));

            // Closing the document finishes the PDF structure and also closes the
            // FileOutputStream. Until this call the file is incomplete.
            document.close();

        } catch (IOException | DocumentException e) {
            // Only these two exception types are recorded; the listener still receives whatever
            // file reference was set before the failure.
            mException = e.toString();
            // The stream of a document that failed part-way is closed here; a finished document
            // has closed it already.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Called on the UI thread. On success it receives an empty string and the finished file.
        mGenerateInvoiceListener.onInvoiceResponse(mException, mFinalPdfFile);
    }

    /**
     * An inner class rather than a static one, so that each page end can read the task's mInvoice
     * for the terms text.
     */
    private class MyFooter extends PdfPageEventHelper {
        Font ffont = new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL);

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            PdfContentByte cb = writer.getDirectContent();
            Phrase myFooter = new Phrase("Powered by SalesCRM", ffont);

            // A new phrase is built from the invoice's terms at the end of each page.
            Phrase mTermsPhase = new Phrase(mInvoice.getTermsAndConditions(), ffont);

            // Branding above the content, terms and conditions below it
            ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, myFooter,
                    ((document.right() - document.left()) / 2) + document.leftMargin(),
                    document.top() + 10, 0);


            // The terms are centred the same way, 10 pt below the bottom margin. With a 36 pt
            // margin that puts them at y = 26.
            ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, mTermsPhase,
                    ((document.right() - document.left()) / 2) + document.leftMargin(),
                    document.bottom() - 10, 0);
        }
    }

    /**
     * The response is empty on success, or the exception text on failure. The file is null if the
     * failure came before its path was built.
     */
    public interface GenerateInvoiceListener {
        void onInvoiceResponse(String response, File file);
    }
}
