/*
 * One order row from getOrdersInBaskets; inTrip selects its row colour.
 */
package com.example.basket;

public class OrdersInBasketItem {
    public int Order;
    public String Basket;
    public boolean inTrip;

}
