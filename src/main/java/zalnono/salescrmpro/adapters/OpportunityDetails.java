/*
 * Plain data holder for one opportunity with its company and contact fields, plus a list of
 * ProductAndCategory entries reached only through setProductList and getProductList.
 */
package zalnono.salescrmpro.adapters;

import java.util.ArrayList;

/**
 * This is opportunity Details class.
 *
 */
public class OpportunityDetails {

	public long opportunityId;
	
	public long productCategoryId;

	public long createdOn;

	public String opportunityName;

	public long productId;

	public long sourceId;

	public String source;

	public long eod;

	public String eov;

	public long stageId;

	public String stageName;

	public String createdOnString;

	public String productCategory;

	public String product;

	public String eodString;

	public String wonStatus;
	
	public String companyCity;

	public String companyAddress;
	
	public String companyCountry;

	public String companyName;

	/**
	 * These five contact fields start as empty strings, so they stay non-null until a caller sets
	 * null.
	 */
	public String companyType = "";

	public String email = "";

	public String designation = "";

	public String phone = "";

	public String mobile = "";

	public int serialNo;

	public long companyCreatedOn;

	public String companyCreatedOnString;

	public long companyId;

	/**
	 * Starts empty, so getProductList returns a list rather than null even if setProductList is
	 * never called.
	 */
	private ArrayList<ProductAndCategory> mProductsList = new ArrayList<ProductAndCategory>();

	public int stageSequence;

	/**
	 * Sets the products list.
	 * 
	 * @param productsAndCategoryList
	 *            the new products list
	 */
	public void setProductList(ArrayList<ProductAndCategory> productsAndCategoryList) {
		// Keeps the caller's list itself, so later changes to it show up here.
		mProductsList = productsAndCategoryList;
	}

	/**
	 * Gets the products list.
	 * 
	 * @return the products list
	 */
	public ArrayList<ProductAndCategory> getProductList() {
		return mProductsList;
	}
}
