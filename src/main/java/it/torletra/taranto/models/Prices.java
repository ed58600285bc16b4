/*
 * Holds one pricing period as three strings: start date, end date and price. Values are stored
 * with no parsing, so nothing here enforces the order of the dates or a numeric format for the
 * price.
 */
package it.torletra.taranto.models;

import java.io.Serializable;

public class Prices implements Serializable {

    private static final long serialVersionUID = 1254021L;

    private String start_date, end_date, price;

    public Prices(String pStart, String pEnd, String pPrice) {
        this.start_date = pStart;
        this.end_date = pEnd;
        this.price = pPrice;
    }

    public void setStartDate(String pStart) {this.start_date = pStart;}
    public void setEndDate(String pEnd) {this.end_date = pEnd;}
    public void setPrice(String pPrice) {this.price = pPrice;}

    public String getStartDate() {return this.start_date;}
    public String getEndDate() {return this.end_date;}
    public String getPrice() {return this.price;}

}
