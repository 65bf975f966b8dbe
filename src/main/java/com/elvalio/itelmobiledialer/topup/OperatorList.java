package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

/**
 * Operators of one country and, at the same index, each operator's top-up products (services).
 */
class OperatorList {
    public String currency = "";
    public ArrayList<NamedItem> operators = new ArrayList<>();
    public ArrayList<ArrayList<NamedItem>> services = new ArrayList<>();
}
