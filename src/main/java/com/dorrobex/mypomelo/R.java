package com.dorrobex.mypomelo;

public final class R {

    private R() {}  // non-constructible

}
