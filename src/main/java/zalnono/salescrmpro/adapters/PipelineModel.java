package zalnono.salescrmpro.adapters;

/**
 * This is Pipe line model class.
 *
 */
public class PipelineModel {

	/** The m month. */
	private String mMonth;
	/**
	 * The year and month are kept as strings, and nothing here parses or validates them.
	 */
	private String mYear;
	/**
	 * The total is kept as a string, so its formatting is whatever the caller stores. It is never
	 * summed here.
	 */
	private String mTotalMonthWiseEOV;
	/**
	 * This holds the expected close date in milliseconds and is 0 until setEODMillis is called.
	 */
	private long mEODMillis;
	private String mActualValue;

	/**
	 * Sets the month.
	 *
	 * @param month
	 *            the new month
	 */
	public void setMonth(String month) {
		mMonth = month;
	}

	/**
	 * Sets the year.
	 *
	 * @param year
	 *            the new year
	 */
	public void setYear(String year) {
		mYear = year;
	}

	/**
	 * Sets the Total Month Wise EOV.
	 *
	 * @param totalMonthWiseEOV
	 *            the new Total Month Wise EOV
	 */
	public void setTotalMonthWiseEOV(String totalMonthWiseEOV) {
		mTotalMonthWiseEOV = totalMonthWiseEOV;
	}

	/**
	 * Sets the Expected Close date millis
	 *
	 * @param expectedCloseDate
	 *            the new expected close date in millis
	 */
	public void setEODMillis(long expectedCloseDate) {
		mEODMillis = expectedCloseDate;
	}

	/**
	 * Gets the month.
	 *
	 * @return month
	 */
	public String getMonth() {
		return mMonth;
	}

	/**
	 * Gets the year.
	 *
	 * @return year
	 */
	public String getYear() {
		return mYear;
	}

	/**
	 * Gets the month wise total EOV.
	 *
	 * @return EOV
	 */
	public String getTotalMonthWiseEOV() {
		return mTotalMonthWiseEOV;
	}

	/**
	 * Gets the expected close date millis.
	 *
	 * @return expected_close_date
	 */
	public long getEODMillis() {
		return mEODMillis;
	}

	public String getActualValue() {
		return mActualValue;
	}

	public void setActualValue(String actualValue) {
		this.mActualValue = actualValue;
	}
}
