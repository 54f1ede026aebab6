/*
 * Holds a product's name and price with its category and opportunity ids.
 */
package zalnono.salescrmpro.adapters;

public class ProductAndCategory {
	public String name, price;
	public long productId,opportunityId,categoryId;
	public String catName;
	public String IPAddress;
	
}
