package com.mitetia.util;

import com.mitetia.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A facility which computes a linear regression and offers
 * methods for prediction on both axis.
 *
 * Linear regression is used to derive some linear function y=a+bx
 * which best models a list of two-dimensional (x,y) points.  It can be used
 * to make reasonable predictions about the value of one variable, Y, given
 * some known value for its related variable, X.
 *
 * This algorithm uses simple (one-variable) regression.
 *
 */
public class LinearRegression {
  private static final String TAG = "LinearRegression";

  /**
   * Set only by a complete compute(); computeX and computeY return 0 until then.
   */
  boolean mComputed;

  double mB, mA;
  
  // Standard deviations of the X and Y values.
  double mStdDevX, mStdDevY;
  
  // The square root of the mean squared error.
  double mStdError;
  
  /** A list of points in the regression. */
  private List<RegressionPoint> mPoints;

  public LinearRegression() {
	mPoints = new ArrayList<RegressionPoint>();
    mComputed = false;
    mB = 0;
    mA = 0;
    mStdDevX = 0;
    mStdDevY = 0;
    mStdError = 0;
  }

  /**
   * Convenience constructor.
   *
   * @param points Initialization points for regression.
   */
  public LinearRegression(Collection<RegressionPoint> points) {
    this();
    // The points go into this object's own list, so later changes to the collection do not reach
    // the regression.
    mPoints.addAll(points);
    compute();
  }

  /**
   * Are the computations complete?
   *
   * @return true if this instance has computed values, or else false.
   */
  public boolean isComputed() {
    return mComputed;
  }

  /**
   * The slope "b" in y=a+bx
   *
   * @return The "b" in y=a+bx
   */
  public double b() {
    return mB;
  }

  /**
   * The intercept "a" in y=a+bx
   *
   * @return The "a" in y=a+bx
   */
  public double a() {
    return mA;
  }

  /**
   * The standard deviation of the X values of the points.
   *
   * @return The standard deviation of the X values of the points.
   */
  public double stdDevX() {
    return mStdDevX;
  }

  /**
   * The standard deviation of the Y values of the points.
   *
   * @return The standard deviation of the Y values of the points.
   */
  public double stdDevY() {
    return mStdDevY;
  }

  /**
   * The standard error is another example of an error metric; this
   * one is the square root of the mean squared error, and provides
   * a very rough measure of the error introduced by the computed
   * regression.
   *
   * @return The standard error measure of this regression.
   */
  public double stdError() {
    return mStdError;
  }

  /**
   * Add a data point to the list of those used in prediction.
   *
   * @param x Value for the independent (controlling) variable.
   * @param y Value for the dependent (predicted) variable.
   */
  public void addPoint(double x, double y) {
    // Does not recompute; call compute() again before predicting.
    mPoints.add(new RegressionPoint(x, y));
  }

  /**
   * Predict X for a given Y; this is an inverse predictor.
   *
   * @param y The value of Y from which X will be derived.
   *
   * @return The predicted value of X for this Y.
   */
  public double computeX(double y) {
    // 0 is also returned when the slope is 0 or nothing is computed, so it cannot be told apart
    // from a real prediction of 0. E.g. a = 1, b = 2, y = 7 gives 3.
    if(mComputed && (mB != 0)) {
      return (y - mA) / mB;
    }

    return 0;
  }

  /**
   * Predict Y for a given X.
   *
   * @param x The value of X from which Y will be derived.
   *
   * @return The predicted value of Y for this X
   */
  public double computeY(double x) {
    if(!mComputed) {
      return 0;
    }

    return (mA + (mB * x));
  }

  /**
   * Runs the regression computation.
   */
  public void compute() {
    // Clear any previously computed values.
    mComputed = false;
    // Only the flag, slope and intercept are cleared; the deviations and error keep earlier values
    // if this run stops early.
    mB = 0;
    mA = 0;
    
    try {

      if(mPoints.size() < 2) {
        // You can't compute a regression with only one data point.
        Log.e(TAG, "compute(), Insufficient points to compute regression.");
        return;
      }

      double sigmaX = 0;
      double sigmaY = 0;
      double sigmaXY = 0;
      double sigmaXX = 0;
      double sigmaYY = 0;

      double n = mPoints.size();
      
      for (int i=0; i<n; i++) {
        RegressionPoint point = mPoints.get(i);

        sigmaX += point.X;
        sigmaY += point.Y;
        sigmaXY += point.X * point.Y;
        sigmaXX += point.X * point.X;
        sigmaYY += point.Y * point.Y;
      }

      // Zero when all X values are equal. Double division would then give an infinite or NaN slope
      // without throwing, so it is checked here.
      double divisor = (n * sigmaXX) - (sigmaX * sigmaX);
      if (divisor == 0) {
        Log.e(TAG, "compute(), All X values are equal; regression is undefined.");
        return;
      }

      mB = ((n * sigmaXY) - (sigmaX * sigmaY)) / divisor;
      // Must follow the slope assignment because it reads b().
      mA = (sigmaY - b() * sigmaX) / n;

      double sumOfDiffSquared = 0.0;
      
      for (int i=0; i<n; i++) {
        RegressionPoint point = mPoints.get(i);

        double estimateYi = mA + mB * point.X;
        double error = point.Y - estimateYi;

        sumOfDiffSquared += (error * error);
      }

      // standard deviation of the X
      mStdDevX = Math.sqrt(divisor / (n * (n - 1.0D)));
      mStdDevY =
        Math.sqrt(((n * sigmaYY) - (sigmaY * sigmaY)) / (n * (n - 1.0D)));
      mStdError = Math.sqrt(sumOfDiffSquared / n);
      
      mComputed = true;
    } catch(Exception e) {
      Log.e(TAG, "compute(), Computation Error.", e);
    }
  }

  /**
   * An inner class, so every point holds a reference to a LinearRegression and needs one to be
   * constructed.
   */
  public class RegressionPoint {
    public final double X;
    public final double Y;

    public RegressionPoint(double x, double y) {
      X = x;
      Y = y;
    }
  }
}
