/*
 * One menu entry, filled by Settings.load from a block of server keys: the product's name, its
 * kind (the request path, or a tel: URI), its product code, up to six detail strings holding the
 * form text, and two amounts.
 */
package unnamed;

public final class Product {

  public String name;
  public String kind;
  public String product;
  public String detailtitle;
  public String detailprice;
  public String detailquantity;
  public String detailprice1;
  public String detailquantity1;
  public String detailprice2;
  public int amountticketfree;
  public int maxamount;

  public Product(Settings settings)
  {
  }
}
