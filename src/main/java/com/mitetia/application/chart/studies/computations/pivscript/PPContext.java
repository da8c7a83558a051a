/*
 * Holds the state that pivot calculations evaluate against: the bar series, the bar being
 * evaluated, and nine public PPFunc slots named PP, R1 to R4 and S1 to S4, which this class never
 * assigns. The plain getters read the current bar. The offset getters locate the current bar in
 * the series and read a neighbour relative to it. CurrentBar must be set before any getter runs,
 * or the dereference throws NullPointerException.
 */
package com.mitetia.application.chart.studies.computations.pivscript;

import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.SettlementDataPoint;

public class PPContext
{
   public final BarDataSeries Series;
   
   /**
    * Set by the caller before evaluation; every getter reads it.
    */
   public IBarDataPoint CurrentBar;
   
   public PPFunc PP, R1, R2, R3, R4, S1, S2, S3, S4;
   
   
   
   public PPContext(BarDataSeries series)
   {
      Series = series;
   }
   
   
   public double getOpen() { return CurrentBar.getOpen(); }
   
   public double getHigh() { return CurrentBar.getHigh(); }
   
   public double getLow() { return CurrentBar.getLow(); }
   
   public double getClose() { return CurrentBar.getClose(); }
   
   /**
    * Example: a high of 105.5 and a low of 101.0 give 4.5.
    */
   public double getRange() { return CurrentBar.getHigh() - CurrentBar.getLow(); }
   
   
   
   /**
    * Requires a settlement record from getPreceeding for the current bar's time; the result is
    * dereferenced without a check.
    */
   public double getSettlement()
   {
      SettlementDataPoint settle =  
         Series.getSettlementData().getPreceeding(CurrentBar.getTime());
         
      return settle.SettlementPrice.getDoubleValue();
   }
   

   
   

   
   /**
    * The offset is added to the current bar's series index, e.g. a current bar at index 10 with
    * offset -1 reads index 9; null is returned when Series.get yields no bar.
    */
   public Double getOpen(int barOffset)
   { 
      int idx = Series.getIndexOf(CurrentBar);
      
      IBarDataPoint bar = Series.get(idx + barOffset);
      
      if(bar == null) 
      {
         return null;
      }
      
      return bar.getOpen();
   }
   
   
   public Double getHigh(int barOffset)
   { 
      int idx = Series.getIndexOf(CurrentBar);
      
      IBarDataPoint bar = Series.get(idx + barOffset);
      
      if(bar == null) 
      {
         return null;
      }
      
      return bar.getHigh();
   }
   
   
   public Double getLow(int barOffset)
   { 
      int idx = Series.getIndexOf(CurrentBar);
      
      IBarDataPoint bar = Series.get(idx + barOffset);
      
      if(bar == null) 
      {
         return null;
      }
      
      return bar.getLow();
   }
   
   
   public Double getClose(int barOffset)
   { 
      int idx = Series.getIndexOf(CurrentBar);
      
      IBarDataPoint bar = Series.get(idx + barOffset);
      
      if(bar == null) 
      {
         return null;
      }
      
      return bar.getClose();
   }
   
   
   /**
    * Same lookup as the other offset getters, with the range taken from the neighbour's own high
    * and low.
    */
   public Double getRange(int barOffset)
   { 
      int idx = Series.getIndexOf(CurrentBar);
      
      IBarDataPoint bar = Series.get(idx + barOffset);
      
      if(bar == null) 
      {
         return null;
      }
      
      return bar.getHigh() - bar.getLow();
   }
   
   
   public void reset()
   {
      
   }
}
