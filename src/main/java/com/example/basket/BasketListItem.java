/*
 * One goods row of a takeout response; myAdapterGood shows its three texts.
 */
package com.example.basket;

public class BasketListItem {
    String id;
    String name;
    String count;
}
