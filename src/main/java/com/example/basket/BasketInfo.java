/*
 * Gson target for one takeout response: error flag and text, message, mode, cell and goods rows.
 */
package com.example.basket;

import java.util.ArrayList;

public class BasketInfo {
    String message;
    public boolean error;
    public String errordesc;
    String mode_name;

    int mode;
    String name;
    int cell;

    ArrayList<BasketListItem> list;
}
