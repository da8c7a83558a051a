/*
 * Computes an oscillator from one bar series. A BarTR child reads the bars, and six Sum children
 * total its "BP" and "TR" fields over three configurable period lengths, one BP/TR pair per
 * length. After the children are computed, compute walks the BarTR output and looks up each sum at
 * that bar's time. It then appends a ULTValue holding the 4:2:1 weighted mean of the three BP/TR
 * ratios times 100. reCompute always rebuilds from scratch, while update rebuilds only when no
 * output exists and otherwise advances the children and resumes from the last output point.
 */
package com.mitetia.application.chart.studies.computations;

import com.mitetia.Log;
import com.mitetia.application.chart.IValueFormatter;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.datetime.NDateTime;

@SuppressWarnings("rawtypes")
public class UltimateOscillator implements IComputation
{  private static final String TAG = "UltimateOscillator";
   
   /**
    * Output points, at most one ULTValue per BarTR point; exposed through getDataSource and
    * cleared by reCompute and reset.
    */
   private DataSeries mData = new DataSeries();
  
   ///////////////////////////////////////////////////////
   // CHILD-COMPUTATIONS
   // 
   private BarTR mTR = null;
   
   /**
    * The six Sum fields stay null until reCompute or the first update creates them together with
    * mTR, which lets reset test mTR alone; sums 1 to 3 total the "BP" field over mPeriods1 to
    * mPeriods3.
    */
   private Sum mBPSum1 = null;
   
   private Sum mBPSum2 = null;
   
   private Sum mBPSum3 = null;
   
   /**
    * Totals of the "TR" field over the same three period lengths; each one divides the BP sum with
    * the same number.
    */
   private Sum mTRSum1 = null;
   
   private Sum mTRSum2 = null;
   
   private Sum mTRSum3 = null;
   
   
   ///////////////////////////////////////////////////////
   // CHILD-COMP PARAMETERS
   //
   private final int mPeriods1;
   
   private final int mPeriods2;
   
   private final int mPeriods3;
   
   /**
    * Bar series handed to every new BarTR.
    */
   private final BarDataSeries mSeries;
   
   /**
    * Default formatting uses two decimals, e.g. 54.2857 is shown as "54.29"; the ULT field's
    * formatter reads this field on each call.
    */
   private IValueFormatter mValueFormatter = new IValueFormatter()
   {
      @Override 
      public String formatValue(double value)
      {
         return String.format("%.2f", value);
      }
   };
   
   
   
   /**
    * Stores the periods as given, with no range check; no child computation exists until reCompute
    * or update runs.
    */
   public UltimateOscillator(
      BarDataSeries series, 
      int periods1, 
      int periods2, 
      int periods3,
      DataSeries<ULTValue> data)
   {
      mSeries = series;
      
      mPeriods1 = periods1;
      
      mPeriods2 = periods2;
      
      mPeriods3 = periods3;
      
      
      mData = data;
   }
   
   
   public UltimateOscillator(
      BarDataSeries series, 
      int periods1, 
      int periods2, 
      int periods3)
   {
      // Starts with an output series of its own.
      this(series, periods1, periods2, periods3, new DataSeries<ULTValue>());
   }
   
   
   public void setValueFormatter(IValueFormatter value)
   {
      mValueFormatter = value;
      // Clearing the cached definition makes the next getDataDefinition call build a new one.
      mDataDef = null;
   }
   
   
   
   @Override
   public void reCompute()
   {
      // Output is discarded and a new BarTR plus six new Sums are built, so no earlier child state
      // carries over.
      mData.clear();
      
      mTR = new BarTR(mSeries);
      
      mBPSum1 = new Sum(mTR, mTR.getDataDefinition().getField("BP"), mPeriods1);
      
      mBPSum2 = new Sum(mTR, mTR.getDataDefinition().getField("BP"), mPeriods2);
      
      mBPSum3 = new Sum(mTR, mTR.getDataDefinition().getField("BP"), mPeriods3);
      
      
      mTRSum1 = new Sum(mTR, mTR.getDataDefinition().getField("TR"), mPeriods1);
      
      mTRSum2 = new Sum(mTR, mTR.getDataDefinition().getField("TR"), mPeriods2);
      
      mTRSum3 = new Sum(mTR, mTR.getDataDefinition().getField("TR"), mPeriods3);
      
     
      // BarTR runs before the six sums that were constructed over it and its fields, and all sums
      // run before compute reads them by time.
      mTR.reCompute();
      
      mBPSum1.reCompute();
      
      mBPSum2.reCompute();
      
      mBPSum3.reCompute();
      
      
      mTRSum1.reCompute();
      
      mTRSum2.reCompute();
      
      mTRSum3.reCompute();
      
      
      // Null makes compute start at index 0 of the BarTR output.
      compute(null);
   }


   @Override
   public void update()
   {
      // With no output yet, update performs the same full rebuild as reCompute, so the first
      // update after construction or reset needs no prior reCompute.
      if(mData.getCount() == 0)
      {
         mTR = new BarTR(mSeries);
         
         mBPSum1 = new Sum(mTR, mTR.getDataDefinition().getField("BP"), mPeriods1);
         
         mBPSum2 = new Sum(mTR, mTR.getDataDefinition().getField("BP"), mPeriods2);
         
         mBPSum3 = new Sum(mTR, mTR.getDataDefinition().getField("BP"), mPeriods3);
         
         
         mTRSum1 = new Sum(mTR, mTR.getDataDefinition().getField("TR"), mPeriods1);
         
         mTRSum2 = new Sum(mTR, mTR.getDataDefinition().getField("TR"), mPeriods2);
         
         mTRSum3 = new Sum(mTR, mTR.getDataDefinition().getField("TR"), mPeriods3);
         
        
         mTR.reCompute();
         
         mBPSum1.reCompute();
         
         mBPSum2.reCompute();
         
         mBPSum3.reCompute();
         
         
         mTRSum1.reCompute();
         
         mTRSum2.reCompute();
         
         mTRSum3.reCompute();
         
         
         compute(null);
      } 
      else
      {
         // Existing children advance incrementally in the same order as a rebuild, BarTR first.
         mTR.update();
         
         mBPSum1.update();
         
         mBPSum2.update();
         
         mBPSum3.update();
         
         
         mTRSum1.update();
         
         mTRSum2.update();
         
         mTRSum3.update();
         
         
         // Resumes at the DataIndex of the last output point, so that BarTR index is visited
         // again.
         compute((ULTValue) mData.getLast());
      }
      
   }
   
   


   @Override
   public void reset()
   {
      // mTR is non-null only once the children were built, and the sums are always created right
      // after it.
      if(mTR != null)
      {
         mTR.reset();
         mBPSum1.reset();
         mBPSum2.reset();
         mBPSum3.reset();
         
         mTRSum1.reset();
         mTRSum2.reset();
         mTRSum3.reset();
      }
      
      mData.clear();
   }

 
   private void compute(ULTValue lastVal)
   {
     // Nothing is produced before the children exist or while BarTR has no points.
     if(mTR == null || mTR.getDataSource().getCount() < 1)
     {
        return;
     }
     
     IDataSource trData = mTR.getDataSource();
      
              
     // DataIndex indexes the BarTR output rather than mData; the two differ once bars are skipped.
     int currIndex = (lastVal == null ? 0 : lastVal.DataIndex);
             
                        
     // All additions are bracketed by beginUpdate and endUpdate; endUpdate sits in finally so it
     // runs even when the loop throws.
     mData.beginUpdate();
     
     try
     {
        
        for(; currIndex < trData.getCount(); ++currIndex)
        {
           BarTR.TRValue trVal = (BarTR.TRValue) trData.get(currIndex);
           
           // Sums are matched to the BarTR point by its time, not by index.
           Sum.SumValue sBP1 = (Sum.SumValue) mBPSum1.getDataSource().get(trVal.Time);
           Sum.SumValue sBP2 = (Sum.SumValue) mBPSum2.getDataSource().get(trVal.Time);
           Sum.SumValue sBP3 = (Sum.SumValue) mBPSum3.getDataSource().get(trVal.Time);
           
           
           Sum.SumValue sTR1 = (Sum.SumValue) mTRSum1.getDataSource().get(trVal.Time);
           Sum.SumValue sTR2 = (Sum.SumValue) mTRSum2.getDataSource().get(trVal.Time);
           Sum.SumValue sTR3 = (Sum.SumValue) mTRSum3.getDataSource().get(trVal.Time);
           
           // A bar lacking any of the six sums gets no output point.
           if(sBP1 == null || sBP2 == null || sBP3 == null ||
              sTR1 == null || sTR2 == null || sTR3 == null)
           {
              continue;
           }         
        
           // A zero TR total would divide by zero, so such a bar gets 50.0 instead.
           if(sTR1.Sum == 0 || sTR2.Sum == 0 || sTR3.Sum == 0)
           {
              mData.addDataPoint( new ULTValue(trVal.Time, 50.0, currIndex) );
              continue;
           }
           
           // Example: ratios of 0.6, 0.5 and 0.4 for periods 1 to 3 give (4*0.6 + 2*0.5 + 0.4) / 7
           // * 100 = 3.8 / 7 * 100 ≈ 54.29, with the first period weighted most.
           double ult = 
              ((4d * sBP1.Sum / sTR1.Sum) + 
              (2d * sBP2.Sum / sTR2.Sum) + 
              (sBP3.Sum / sTR3.Sum)) / 7d  * 100d;
           
           
           ULTValue newUlt = new ULTValue(trVal.Time, ult, currIndex);
           
           mData.addDataPoint( newUlt );
        }
        
     }
     catch (Exception e)
     {
        // Errors are logged and swallowed; points added before the failure stay in the series.
        Log.e(TAG, "compute(), Computation failed.", e);
     }
     finally
     {
        mData.endUpdate();
     }


   }
   
   
         
   
   
   
   //////////////////////////////////////////////////////////////
   // PUBLIC METHODS
   //
   


   /*** getDataDef
    * 
    */
   private DataDefinition mDataDef = null;
   @Override
   public DataDefinition getDataDefinition()
   { 
      // Built once and cached until setValueFormatter clears it.
      if(mDataDef == null)
      {
         mDataDef = new DataDefinition("Difference");
         mDataDef.addField(new DataField("ULT", new DataField.DataFieldReader()
         {
            @Override public Double getFieldValue(IDataPoint dataPoint)
            {
               if(dataPoint instanceof ULTValue)
               {
                  // Points of any other type yield null for the ULT field.
                  return ((ULTValue)dataPoint).ULT;
               }
               else
               {
                  return null;
               }
            }
         }, new DataField.DataFieldFormatter()
         {
            @Override public String getFormattedValue(double value)
            {
               return mValueFormatter.formatValue(value);
            }
         },
         true,
         true));
      }
      
      return mDataDef;
   }
   
   // DATA :: Get data source
   @Override
   public IDataSource getDataSource() { return mData; }
  

   
   ///////////////////////////////////////////////////
   // Ultimate Oscillator Data Point
   //
   public static class ULTValue implements IDataPointValue
   { 
      public final NDateTime Time;
      
      public final double ULT;
    
      /**
       * Index of the BarTR point this value came from; update resumes the walk from it.
       */
      public final int DataIndex;
      
      public ULTValue(NDateTime time, double ult, int dataIndex) 
      {
         Time = time;
         ULT = ult;
         DataIndex = dataIndex;
      }

      @Override
      public double getValue() { return ULT; }

      @Override
      public NDateTime getTime() { return Time; }
   }
}
