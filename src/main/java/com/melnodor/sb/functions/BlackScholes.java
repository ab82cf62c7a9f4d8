package com.melnodor.sb.functions;

import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implements the Black-Scholes formulas for option price estimation.
 */
public class BlackScholes {
    public static final String NAME = "black_scholes";
    /**
     * Newton iteration limit for implied volatility, default 100. It can be overridden by system
     * property.
     */
    private static final int MAX_ITERATIONS =
        Util.getIntSystemProperty("streambase.function.blackscholes.max-iterations", 100);
    /**
     * Tolerance on the price difference, not on sigma, for implied volatility.
     */
    private static final double ACCURACY =
        Util.getDoubleSystemProperty("streambase.function.blackscholes.accuracy", 0.0001);
    
    private static final String CALL = "Call";
    private static final String PUT = "Put";
    private static final String IMPLIED_VOLATILITY_CALL = "ImpliedVolatilityCall";
    private static final String IMPLIED_VOLATILITY_PUT = "ImpliedVolatilityPut";
    private static final String DELTA_CALL = "DeltaCall";
    private static final String DELTA_PUT = "DeltaPut";
    private static final String GAMMA = "Gamma";
    private static final String GAMMA_CALL = "GammaCall";
    private static final String GAMMA_PUT = "GammaPut";
    private static final String VEGA = "Vega";
    private static final String VEGA_CALL = "VegaCall";
    private static final String VEGA_PUT = "VegaPut";
    private static final String THETA_CALL = "ThetaCall";
    private static final String THETA_PUT = "ThetaPut";
    private static final String RHO_CALL = "RhoCall";
    private static final String RHO_PUT = "RhoPut";
    
    /**
     * Option Price Estimation using Black-Scholes method
     * exerciseDateOrInterval can be specified in 2 ways because it could be hard
     * to specify timestamp literal value in epl.
     * Its value could be a timestamp or an interval. If it's an interval,
     * then the now_default() functions is used to get current time.
     * 
     * @param callType "Call" for call value; "Put" for put value, or one of the other supported types
     * @param underlyingPrice current price of the underlying instrument
     * @param strikeValue strike price of the option
     * @param dividendYield Dividend Yield of the underlying instrument
     * @param riskFreeRate Risk-Free Rate of Return
     * @param volatility volatility of the underlying instrument
     * @param exerciseDateOrInterval Exercise date (timestamp) or a interval.
     * @return option price
     * @throws EvalException if 'callType' is wrong format
     */
    public static double compute(String callType,
                                 double underlyingPrice,
                                 double strikeValue,
                                 double dividendYield,
                                 double riskFreeRate,
                                 double volatility,
                                 long exerciseDateOrInterval) throws EvalException {
        // type 1 is an interval
        if (TimestampOps.Timestamp_getType(exerciseDateOrInterval) == 1L) {
            // The exercise time is now plus the interval, in now's timestamp type. For example, an
            // interval of 30 days gives an exercise date 30 days from now.
            long nowTime = TimestampOps.Timestamp_now_default();
            long thenTime = TimestampOps.Timestamp_msecs(TimestampOps.Timestamp_getType(nowTime),
                                            TimestampOps.Timestamp_toMsecs(nowTime) + TimestampOps.Timestamp_toMsecs(exerciseDateOrInterval));

            // Turn the interval into an exercise date relative to now and pass now
            // too so the deal date can be set equal to now.
            return compute(callType, underlyingPrice, strikeValue, dividendYield, riskFreeRate,
                            volatility, thenTime, nowTime);
        }

        // the deal date is now
        return compute(callType, underlyingPrice, strikeValue, dividendYield, riskFreeRate,
                        volatility, exerciseDateOrInterval, TimestampOps.Timestamp_now_default());
    }

    /**
     * Returns the start of the day (local time) containing the given timestamp, in milliseconds.
     */
    private static long getBeginningOfDay(long t) {
        // Uses the JVM's default time zone, so day boundaries and day counts follow that zone.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(TimestampOps.Timestamp_toMsecs(t));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
    
    /**
     * Option Price Estimation using Black-Scholes method
     * 
     * @param callType "Call" for call value; "Put" for put value, or one of the other supported types
     * @param underlyingPrice current price of the underlying instrument
     * @param strikeValue strike price of the option
     * @param dividendYield Dividend Yield of the underlying instrument
     * @param riskFreeRate Risk-Free Rate of Return
     * @param volatility volatility of the underlying instrument
     * @param exerciseDate exercise date (timestamp)
     * @param dealDate deal date (timestamp)
     * @return the requested value of the option
     * @throws EvalException if 'callType' is wrong format or the exercise date is before the deal date
     */
    public static double compute(String callType,
                                 double underlyingPrice,
                                 double strikeValue,
                                 double dividendYield,
                                 double riskFreeRate,
                                 double volatility,
                                 long exerciseDate,
                                 long dealDate) throws EvalException {
        // adjust exerciseDate and dealDate to beginning of day
        exerciseDate = getBeginningOfDay(exerciseDate);
        // Both dates go through the same truncation, so their difference is in plain milliseconds.
        dealDate     = getBeginningOfDay(dealDate);

        // Between two local midnights this is 23 or 25 hours across a daylight-saving change.
        long ms = exerciseDate - dealDate;

        // whole days between the dates, with two hours of slack for rounding
        long days = Math.floorDiv(ms + 3600 * 2000, 1000L * 86400);
        if (days < 0)
        	throw new EvalException("exercise date earlier than current date");
        
        // A 365-day year. For example, 73 days gives 0.2 years.
        double years = days / 365.0;

        // Matching is exact and case-sensitive. A null callType matches nothing and reaches the
        // "Invalid call type" exception.
        if (CALL.equals(callType))
            return BlackScholesCall(underlyingPrice,strikeValue,dividendYield,riskFreeRate,volatility,years);
        if (PUT.equals(callType))
            return BlackScholesPut(underlyingPrice,strikeValue,dividendYield,riskFreeRate,volatility,years);
        // For the implied-volatility types, the volatility argument carries the observed option
        // price.
        if (IMPLIED_VOLATILITY_CALL.equals(callType))
            return BlackScholesImpliedVolatilityCall(underlyingPrice,strikeValue,dividendYield,riskFreeRate,volatility,years);
        if (IMPLIED_VOLATILITY_PUT.equals(callType))
            return BlackScholesImpliedVolatilityPut(underlyingPrice,strikeValue,dividendYield,riskFreeRate,volatility,years);
        if (DELTA_CALL.equals(callType))
            return BlackScholesDeltaCall(underlyingPrice,strikeValue,dividendYield,riskFreeRate,volatility,years);
        if (DELTA_PUT.equals(callType))
            return BlackScholesDeltaPut(underlyingPrice,strikeValue,dividendYield,riskFreeRate,volatility,years);
        // Gamma is the same for calls and puts, so all three names share one formula. The same
        // holds for vega below.
        if (GAMMA.equals(callType) || GAMMA_CALL.equals(callType) || GAMMA_PUT.equals(callType))
            return BlackScholesCallGamma(underlyingPrice,strikeValue,dividendYield,riskFreeRate,volatility,years);
        if (VEGA.equals(callType) || VEGA_CALL.equals(callType) || VEGA_PUT.equals(callType))
            return BlackScholesCallVega(underlyingPrice,strikeValue,dividendYield,riskFreeRate,volatility,years);
        if (THETA_CALL.equals(callType))
            return BlackScholesThetaCall(underlyingPrice,strikeValue,dividendYield,riskFreeRate,volatility,years);
        if (THETA_PUT.equals(callType))
            return BlackScholesThetaPut(underlyingPrice,strikeValue,dividendYield,riskFreeRate,volatility,years);
        if (RHO_CALL.equals(callType))
            return BlackScholesRhoCall(underlyingPrice,strikeValue,dividendYield,riskFreeRate,volatility,years);
        if (RHO_PUT.equals(callType))
            return BlackScholesRhoPut(underlyingPrice,strikeValue,dividendYield,riskFreeRate,volatility,years);
        
        throw new EvalException(Msg.format("Invalid call type {0}", callType));
    }

    /* Standard normal probability density function */

    private static double NormalDF(double y) {
        // Standard normal density, e.g. 0.3989 at y = 0.
        return (Math.exp(-0.5 * y * y) / Math.sqrt(2.0 * Math.PI));

    }

    /* Coefficients of the rational approximation used by NormalCDF */

    private static final double[] p = {
        220.2068679123761,
        221.2135961699311,
        112.0792914978709,
        33.91286607838300,
        6.373962203531650,
        0.7003830644436881,
        3.526249659989109E-02 };

    private static final double[] q = {
        440.4137358247522,
        793.8265125199484,
        637.3336333788311,
        296.5642487796737,
        86.78073220294608,
        16.0641775792069,
        1.755667163182642,
        0.08838834764831845 };


    private static final double cutoff = 7.071;
    private static final double root2pi = Math.sqrt(2.0 * Math.PI);

    /* Standard normal cumulative distribution function */
    private static double NormalCDF(double z) {
        double expntl, pdf;
        double zabs = Math.abs(z);
        double one = 1;
        double a;

        pdf = 0;
        a = 0;

        // Beyond ±37 the result is returned as exactly 1 or 0.
        if (z > 37.) { a = one; return a; }
        if (z < -37.) { a = 0; return a; }

        //*
        //*  algorithm 5666 for the normal probability function.
        //*
        expntl = Math.exp(-0.5 * zabs * zabs);
        pdf = expntl / root2pi;

        // Below cutoff the tail is a ratio of polynomials in Horner form, with p of degree 6 over
        // q of degree 7. Above it, a continued fraction times the density is used.
        if (zabs  < cutoff)  {
            a = expntl * (((((((p[6]*zabs + p[5])*zabs + p[4])*zabs + p[3])*zabs + p[2])*zabs + p[1])*zabs + p[0])/(((((((q[7] * zabs + q[6]) * zabs + q[5]) * zabs + q[4]) * zabs + q[3]) * zabs + q[2]) * zabs + q[1]) * zabs + q[0]));
        } else {
            a = pdf / (zabs + 1.0/(zabs + 2.0/(zabs + 3.0/(zabs + 4.0/(zabs + 0.65)))));
        }

        // a is the tail mass beyond |z|. For negative z that equals the CDF. Otherwise the CDF is
        // its complement.
        if (z < 0.0) return a;    /* return the distribution function*/
        a = one - a;
        return a;

    }


    /**
     * vHigh marks a degenerate d1, and NormalCDF(±100) gives exactly 1 or 0. vvHigh is returned
     * where a greek has no finite value.
     */
    private static final double vHigh   = 100;
    private static final double vvHigh  = 1.0E30;

    private static double SafeD1(double s, double x, double q, double r, double sigma, double t) {
        double safed1 = 0.0;

        // With no volatility or no time the usual d1 divides by zero. Instead its sign follows the
        // forward price against the strike. For example, s=110, x=100, t=0 gives +vHigh.
        if ((sigma == 0) || (t == 0)) {
            double s0;
            s0 = s * Math.exp((r - q + sigma * sigma / 2) * t);
            if (s0 > x)     safed1 =  vHigh;
            else if (s0<x)  safed1 = -vHigh;
            else if (s0==x) safed1 =  0.0;
        }
        else {
            // A zero strike would make log(s/x) infinite.
            if (x == 0) safed1 = vHigh;
            else safed1 = (Math.log(s/x) + (r - q + sigma * sigma / 2) * t) /  (sigma * Math.sqrt(t));
        }
        return safed1;
    }

    // Implied Volatility Formula for call
    // iterative Newton-Raphson approach
    private static double BlackScholesImpliedVolatilityCall(double s, double x, double q, double r, double optionPrice, double t) throws EvalException {
    	double sigmaLow = 0.0001;
    	double sigma = 0.5;
    	double price, diff, vega, d1;

        // If even the lowest volatility prices above the target, no volatility can match it, so 0
        // is returned.
        price = BlackScholesCall(s,x,q,r,sigmaLow,t);
        if (price > optionPrice) {
        	return 0.0;
        }
        // This factor of vega does not depend on sigma, so it is computed once.
        double temp = s * Math.sqrt(t) * Math.exp(-q * t);
    	for (int i = 0; i < MAX_ITERATIONS; i++) {
    		price = BlackScholesCall(s,x,q,r,sigma,t);
    		diff =  optionPrice - price;
    		if (Math.abs(diff) < ACCURACY) {
    			return sigma;
   			} else {
   				d1 = SafeD1(s,x,q,r,sigma,t);
   				vega = temp * NormalDF(d1);
   				// Newton step: sigma moves by the price gap divided by vega at the current sigma.
   				sigma = sigma + diff/vega;
   			}
    	}
   		// Reached when MAX_ITERATIONS steps never got within ACCURACY.
   		throw new EvalException("Implied Volatility can't be obtained");
    }
    
    // Implied Volatility Formula for put
    // iterative Newton-Raphson approach
    private static double BlackScholesImpliedVolatilityPut(double s, double x, double q, double r, double optionPrice, double t) throws EvalException {
    	double sigmaLow = 0.0001;
    	double sigma = 0.5;
    	double price, diff, vega, d1;

        price = BlackScholesPut(s,x,q,r,sigmaLow,t);
        if (price > optionPrice) {
        	return 0.0;
        }
        double t_sqrt = Math.sqrt(t);
        double temp = s * t_sqrt * Math.exp(-q * t);
    	for (int i = 0; i < MAX_ITERATIONS; i++) {
    		price = BlackScholesPut(s,x,q,r,sigma,t);
    		diff =  optionPrice - price;
    		if (Math.abs(diff) < ACCURACY) {
    			return sigma;
   			} else {
   				d1 = SafeD1(s,x,q,r,sigma,t);
   				// Vega is identical for puts and calls, so the call's vega drives this iteration
   				// too.
   				vega = temp * NormalDF(d1);
   				sigma = sigma + diff/vega;
   			}
    	}
   		throw new EvalException("Implied Volatility can't be obtained");
    }

    // Delta Formula for call
    private static double BlackScholesDeltaCall(double s, double x, double  q, double  r, double  sigma, double  t) {
        double d1;
        d1 = SafeD1(s,x,q,r,sigma,t);
        return Math.exp(-q * t) * NormalCDF (d1);
    }

    // Delta Formula for put
    private static double BlackScholesDeltaPut(double s, double x, double  q, double  r, double  sigma, double  t) {
        double d1;
        d1 = SafeD1(s,x,q,r,sigma,t);
        // The result lies between -exp(-q*t) and 0.
        return Math.exp(-q * t) * ((NormalCDF(d1))-1);
    }

    // Gamma Formula
    private static double BlackScholesCallGamma(double s, double x, double  q, double  r, double  sigma, double  t) {
        double d1;
        d1 = SafeD1(s,x,q,r,sigma,t);
        if ((sigma == 0) || (t == 0)) {
            // Away from the strike, gamma is 0. At the strike it is unbounded, so vvHigh is
            // returned.
            return (d1==vHigh) || (-d1==vHigh) ? 0:vvHigh;
        } else {
            return Math.exp(-q * t) * NormalDF(d1) / (s * sigma* (Math.sqrt(t)));
        }
    }

    
    // Theta Formula for call
    private static double BlackScholesThetaCall(double s, double x, double  q, double  r, double  sigma, double  t) {
        double d1,d2;
        double a, b, c;
        d1 = SafeD1(s,x,q,r,sigma,t);
        d2 = d1 - sigma * Math.sqrt(t);
        if (t == 0){
        	// With t = 0 and nonzero sigma, d1 is ±vHigh or 0. So the decay term is -vvHigh only
        	// when the forward price equals the strike.
        	a = ((d1!=vHigh) && (-d1!=vHigh) && (sigma!=0)) ? -vvHigh : 0;
        } else {
        	a = -s * Math.exp(-q * t) * NormalDF(d1) * sigma / (2 * Math.sqrt(t));
        }
        b = q * s * Math.exp(-q * t) * NormalCDF(d1);
        c = r * x * Math.exp(-r * t) * NormalCDF(d2);
        return a + b - c;
    }

    // Theta Formula for put
    private static double BlackScholesThetaPut(double s, double x, double  q, double  r, double  sigma, double  t) {
        double d1,d2;
        double a, b, c;
        d1 = SafeD1(s,x,q,r,sigma,t);
        d2 = d1 - sigma * Math.sqrt(t);
        if (t == 0) {
        	a = ((d1!=vHigh) && (-d1!=vHigh) && (sigma!=0)) ? -vvHigh : 0;
        } else {
            a = -s * Math.exp(-q * t) * NormalDF(d1) * sigma / (2 * Math.sqrt(t));
        }
        b = q * s * Math.exp(-q * t) * NormalCDF(-d1);
        c = r * x * Math.exp(-r * t) * NormalCDF(-d2);
        return a - b + c;
    }

    // Vega Formula for call
    private static double BlackScholesCallVega(double s, double x, double  q, double  r, double  sigma, double  t) {
        double d1;
        d1 = SafeD1(s,x,q,r,sigma,t);
        // This is per unit of volatility, where 1.0 means 100 percent.
        return s * (Math.sqrt(t)) * Math.exp(-q * t) * NormalDF(d1);
    }

    // Rho Formula for call
    private static double BlackScholesRhoCall(double s, double x, double  q, double  r, double  sigma, double  t) {
        double d1, d2;
        d1 = SafeD1(s,x,q,r,sigma,t);
        d2 = d1 - sigma * Math.sqrt(t);
        // t is in years, so rho is per unit change of r.
        return x * t * Math.exp(-r * t) * NormalCDF(d2);
    }

    // Rho Formula for put
    private static double BlackScholesRhoPut(double s, double x, double  q, double  r, double  sigma, double  t) {
        double d1, d2;
        d1 = SafeD1(s,x,q,r,sigma,t);
        d2 = d1 - sigma * Math.sqrt(t);
        return -x * t * Math.exp(-r * t) * NormalCDF(-d2);
    }
    
    // call option value formula
    private static double BlackScholesCall(double s, double x, double  q, double  r, double  sigma, double  t) {
        double d1, d2;
        d1 = SafeD1(s,x,q,r,sigma,t);
        d2 = d1 - sigma * Math.sqrt(t);
        // With t = 0 and d1 = d2 = ±vHigh, this reduces to max(s-x, 0). For example, s=110, x=100
        // gives 10.
        return s* Math.exp(-q * t) * NormalCDF (d1) -x*Math.exp(-r * t)*NormalCDF (d2);
    }

    // put option value formula
    private static double BlackScholesPut(double s, double x, double  q, double  r, double  sigma, double  t) {
        double d1, d2;
        d1 = SafeD1(s,x,q,r,sigma,t);
        d2 = d1 - sigma * Math.sqrt(t);
        // With t = 0 and d1 = d2 = ±vHigh, this reduces to max(x-s, 0).
        return (x*Math.exp(-r * t)*NormalCDF (-d2)-s* Math.exp(-q * t)*NormalCDF (-d1));
    }
}
