/*
 * Colt DoubleFunction returning the natural log of positive input and the value -1E120 for zero,
 * negative or NaN input.
 */
package midalor;

import cern.colt.function.DoubleFunction;

/**
 * A log function dealing with negative and zero arguments
 * which outputs -1E120 in these cases
 */
public class MyLogFunc implements DoubleFunction{
    public MyLogFunc(){

    }

public double apply(double x) {
        double result = -1E120;
        if(x>0)
          result = Math.log(x);
        return result;
    }
}
