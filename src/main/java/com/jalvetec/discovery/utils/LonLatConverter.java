/*
 * Converts a coordinate between three equivalent forms: one integer count of milliseconds of arc,
 * degree/minute/millisecond parts, and decimal degrees. Each constructor sets one form and derives
 * the other two from it, so every getter reports the same position.
 */
package com.jalvetec.discovery.utils;

public class LonLatConverter {
    private int value;
    private int degree;
    private int minute;
    private int miliSecond;
    private double decimalDegreeValue;

    public LonLatConverter(int value) {
        this.value = value;

        this.convertValue2DMS();
        this.convertDMS2DecimalDegree();
    }

    public LonLatConverter(double decimalDegreeValue) {
        this.decimalDegreeValue = decimalDegreeValue;

        this.convertDecimalDegree2DMS();
        this.convertDMS2Value();
    }

    public LonLatConverter(int degree, int minute, int miliSecond) {
        this.degree = degree;
        this.minute = minute;
        this.miliSecond = miliSecond;

        this.convertDMS2Value();
        this.convertDMS2DecimalDegree();
    }

    private void convertValue2DMS() {
        // One degree is 3,600,000 units, so a value of 45,296,789 splits into 12 degrees, 34
        // minutes and 56,789 milliseconds; negative values give parts that are all negative, since
        // Java division truncates toward zero.
        this.degree = this.value / (1000 * 60 * 60);
        this.minute = (this.value % (1000 * 60 * 60)) / (1000 * 60);
        this.miliSecond = (this.value % (1000 * 60 * 60)) % (1000 * 60);
    }

    private void convertDMS2Value() {
        this.value = (this.degree * (1000 * 60 * 60)) + (this.minute * (1000 * 60)) + this.miliSecond;
    }

    private void convertDecimalDegree2DMS() {
        // Each cast truncates toward zero, so leftover fractions of a millisecond are dropped, not
        // rounded.
        this.degree = (int)this.decimalDegreeValue;
        double degreeFraction = (this.decimalDegreeValue - this.degree);
        double minutes = degreeFraction * 60;
        this.minute = (int)minutes;
        double minuteFraction = (minutes - this.minute);

        this.miliSecond = (int)(minuteFraction * 60 * 1000);
    }

    private void convertDMS2DecimalDegree() {
        this.decimalDegreeValue = degree + minute/60.0 + miliSecond/3600000.0;
    }

    public int getValue() {
        return value;
    }

    public int getDegree() {
        return degree;
    }

    public int getMinute() {
        return minute;
    }

    public int getMiliSecond() {
        return miliSecond;
    }

    public double getDecimalDegreeValue() {
        return decimalDegreeValue;
    }

    /**
     * Setting the decimal form recomputes the parts and the integer value so they stay in step.
     */
    public void setDecimalDegreeValue(double decimalDegreeValue) {
        this.decimalDegreeValue = decimalDegreeValue;

        this.convertDecimalDegree2DMS();
        this.convertDMS2Value();
    }
}
