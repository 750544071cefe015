package com.alibaba.ty.conv;

// A dummy R file, used to get app_name
public final class ConvR {
    /**
     * Private constructors keep this holder and its nested class from being instantiated.
     */
    private ConvR() {
    }

    public static final class string {
        public static int app_name = 2131820582;
        private string() {

        }
    }
}
