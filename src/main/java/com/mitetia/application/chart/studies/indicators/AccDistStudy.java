/*
 * Computes a running accumulation/distribution line over the chart's bar data and draws it as a
 * single study line. compute walks the bars from a start index and adds each bar's close-location
 * value times volume to a running total. For each bar it appends an AccDistValue carrying the new
 * total and the total before it. A full recompute clears the series and starts at bar 0; an update
 * trims points later than the base bar and resumes from the last remaining point, seeding the
 * total from its stored previous sum.
 */
package com.mitetia.application.chart.studies.indicators;

import com.mitetia.Host;
import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IRendererFactory;
import com.mitetia.application.chart.render.IStudyLineRenderer;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.scales.ValueScale;
import com.mitetia.application.chart.scales.ValueScaleConfig;
import com.mitetia.application.chart.studies.Study;
import com.mitetia.application.chart.studies.StudyCategory;
import com.mitetia.application.chart.studies.StudyConfigurable;
import com.mitetia.application.chart.studies.StudyDefinition;
import com.mitetia.application.chart.studies.StudyType;
import com.mitetia.application.chart.studies.SupportsPiggyBackMA;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.IncludeConfig;
import com.mitetia.application.configuration.NumberFormatF;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.Serialize;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.ColorUtil;
import com.mitetia.util.Range;

import java.util.EnumSet;

/***
 * Accumulation Distribution Study
 * 
 * 
 * (((CLOSE  -  LOW) - (HIGH  -  CLOSE)) / (HIGH  -  LOW)) x VOLUME
 *   
 * 
 *
 */
@StudyDefinition(id = "ACC/DIST", 
      type = StudyType.Indicator,
      category = StudyCategory.MoneyFlow,
      nameResId = "chart_accdist_study_name",
      descrResId = "chart_accdist_study_descr",
      userRole = UserRole.Basic)
@SupportsPiggyBackMA()
public class AccDistStudy extends Study
{
   private static final String TAG = "AccDistStudy";
   //////////////////////////////////////////////////////
   // CONFIG
   //
   private static StudyDefinition DEF = 
         AccDistStudy.class.getAnnotation(StudyDefinition.class);
   
   
   /**
    * Serialized user settings; annotation defaults match the initializers, e.g. "#008000" and
    * rgb(0, 128, 0).
    */
   @Category("chart_accdist_study")
   public static class Configuration extends StudyConfigurable
   {
      @DefaultValue("#008000")
      @Serialize(Serialize.As.Color)
      @PropertyConfig(name="linecolor_name", description="linecolor_descr", editor=EditorType.ColorPicker, idx=0)
      public int LineColor = ColorUtil.rgb(0, 128, 0);
      
      @DefaultValue("2")
      @NumberFormatF(minValue=1, maxValue=10, increment=1, displayDecimals=0)
      @PropertyConfig(name="linewidth_name", description="linewidth_descr", idx=1)
      public int LineWidth = 2;
      
      @Category("chart_summaries")
      @IncludeConfig(idx=3)
      public final SummaryConfig SummaryConfig = new SummaryConfig();
      
      /**
       * Built with no allowed options and with scale rendering switched off; createValueScale
       * hands it to each scale it builds.
       */
      public final ValueScaleConfig ScaleConfig;
      
      public Configuration(String uid) 
      { 
         super(uid);
         
         ScaleConfig = new ValueScaleConfig(EnumSet.noneOf(ValueScaleConfig.AllowOptions.class));
         ScaleConfig.RenderScale = false;
      }

      @Override public String configID() { return DEF.id(); }

      @Override
      public String configurableName()
      {
         return Resource.localizeString("chart_accdist_study");
      };
   }
   
   
   /**
    * Nested settings group; isEnabled reports true for every dependency group.
    */
   public static class SummaryConfig extends Configurable
   {
      @DefaultValue("true")
      @PropertyConfig(name="chart_display_summary_name", description="chart_display_summary_descr", editor=EditorType.Switch, idx=0)
      public boolean DisplaySummary = true;
      
      @Override
      public String configurableName() { return Resource.localizeString("chart_summaries"); }

      @Override
      public String configID() { return "AccumDistStudy$SummaryConfig"; }

      @Override
      public boolean isEnabled(String dependecyGroup) { return true; }
   }
   
   /////////////////////////////////////////////////////////
   // ACCUMULATION DISTRIBUTION DATA POINT
   //
   public static class AccDistValue implements IDataPointValue
   {
      public final NDateTime Time;
      
      public final double AccDist;
      
      /**
       * Running total before this bar's contribution; compute seeds its total from it when
       * resuming at this point's DataIndex, so that bar's sum comes out the same again.
       */
      public final double PrevAccDist;
      
      /**
       * Index of the source bar in getBarData(), used as the restart point.
       */
      public final int DataIndex;
      
      public AccDistValue(NDateTime timeStamp, double accDist, double prevDist, int dataIndex)
      {
         Time = timeStamp;
         AccDist = accDist;
         PrevAccDist = prevDist;
         DataIndex = dataIndex;
      }

      @Override public double getValue() { return AccDist; }
      @Override public NDateTime getTime() { return Time; }
   }
   
   //////////////////////////////////////////////////////////////
   // private MEMBERS
   //
   private DataSeries<AccDistValue> mData = new DataSeries<AccDistValue>();
   
   private final Configuration mConfig;  
   
   private final IStudyLineRenderer mLineRenderer;
   
   private final ISummaryRenderer mSummary;
   
  
   /**** 
    * C'tor
    * 
    * @param context
    * @param config
    */
   public AccDistStudy(ChartContext context) { this(context, null); }
   
   /**
    * Any config that is not a Configuration, null included, is replaced by a new one with an empty
    * uid, which getUID then returns.
    */
   public AccDistStudy(ChartContext context, Object config)
   {
      super(context);
      
      if(config instanceof Configuration)
      {
         mConfig = (Configuration)config;
      }
      else
      {
         mConfig = new Configuration("");
      }
      
      // Both renderers come from the host's factory once and are reused for the study's lifetime.
      IRendererFactory rendererFactory = Host.getRendererFactory();
      
      mLineRenderer = rendererFactory.createStudyLineRenderer();
      mSummary = rendererFactory.createSummaryRenderer();
   }

   
   

   @Override
   public String getUID() { return mConfig.uid; }
   
   
   @Override 
   public StudyDefinition getStudyDefinition() { return DEF; }

   
   @Override
   public Configurable getConfiguration() { return mConfig; }
   
   
   
   


   

   

   /**
    * Each call builds a new scale from the shared ScaleConfig with no scale behaviours enabled.
    */
   @Override
   public IValueScale createValueScale()
   {
      return new ValueScale(
         EnumSet.noneOf(ValueScale.ScaleBehavior.class),
         mConfig.ScaleConfig);
   }
   

   /*** getRenderer
    * 
    *
    */
   @Override public IChartRenderer getRenderer()
   { 
      // Rebinds mData and reapplies colour and width on every call, so configuration changes take
      // effect on the next render.
      mLineRenderer
         .updateDataSource(mData, getDataDefinition().getPrimaryField())
         .setColor(mConfig.LineColor)
         .setWidth(mConfig.LineWidth)
         .setLineStyle(IChartRenderer.LineStyle.Solid);
         
      return mLineRenderer; 
   }
   
   
   /*** getSummary
    * 
    *
    */
   @Override protected ISummaryRenderer getSummary(NDateTime atTime)
   {
      // Returning null hides the summary; otherwise the shared renderer is reused with the
      // localized study name.
      if(!mConfig.SummaryConfig.DisplaySummary) return null;
      
      String text = mConfig.configurableName();
      
      mSummary
         .setText(text)
         .setIcon(ISummaryRenderer.SummaryIcon.Line);
      
      return mSummary;
   }
   
  

   /*** getValueRange
    * 
    *
    */
   @Override
   public Range<Double> getValueRange(Range<NDateTime> timeRange)
   { 
      return mData.getValueRange(timeRange); 
   }
   

   /*** getTimeRange
    * 
    *
    */
   @Override public Range<NDateTime> getTimeRange() { return mData.getTimeRange(); }


   @Override public Integer getPreceedingIntervals() { return 0; }
  
   

   @Override 
   protected void onUpdateStudy()
   {
      // An empty series has no state to resume from, so compute starts at bar 0.
      if(mData.getCount() == 0)
      {
         compute(null);
      } 
      else
      {
         // When the bar data reports a base bar, output points timed after it are removed from the
         // end, so the walk below covers those bars again.
         IBarDataPoint setupBar = getBarData().baseDataPoint;
         
         if(setupBar != null)
         {
            // Partial update: drop the points later than the setup bar.
            AccDistValue lastDataPoint = mData.getLast();
            
            while(lastDataPoint != null && lastDataPoint.Time.compareTo(setupBar.getTime()) > 0)
            {
               mData.removeDataPoint(lastDataPoint);
               
               lastDataPoint = mData.getLast();
            }
         }
         
         
         // Resumes at the bar index of the last remaining point.
         AccDistValue lastVal = mData.getLast();
         
         compute(lastVal != null ? lastVal : mData.getLast());
      }
   }


   @Override 
   protected void onRecomputeStudy() 
   {
      // Full rebuild from bar 0, after which the line renderer is pointed at the refilled series.
      mData.clear();
      
      compute(null);
      
      if(mLineRenderer != null)
      {
         mLineRenderer.updateDataSource(mData, getDataDefinition().getPrimaryField());
      }
   }
   

   @Override protected void onResetStudy() { mData.clear(); }
   

   
   
   private void compute(AccDistValue lastVal)
   {
     
      
              
     // A null start means bar 0 and a zero total.
     int currIndex = (lastVal == null ? 0 : lastVal.DataIndex);
     
     double accDistSum = (lastVal == null ? 0 : lastVal.PrevAccDist);
             
     BarDataSeries s = getBarData();
     
     // Additions are bracketed; endUpdate sits in finally so it runs after an exception too.
     mData.beginUpdate();
     
     try
     {
        for(; currIndex < s.getCount(); ++currIndex)
        {
          
           IBarDataPoint bar = s.get(currIndex);

           double close = bar.getClose();
           double high = bar.getHigh();
           double low = bar.getLow();
   
           // Close-location value times volume, with a bar whose high equals its low contributing
           // 0 instead of dividing by zero. Example: close 13, high 14, low 10 and volume 1000
           // give (3 - 1) / 4 * 1000 = 500.
           double accDist = (high != low ? (((close - low) - (high - close)) / (high - low) * bar.getVolume()) : 0.0d  );
   
           // The total before this bar is stored so a later resume at this index can start from
           // it.
           double prevAccDistSum = accDistSum;
           accDistSum += accDist;
     
           mData.addDataPoint(new AccDistValue(bar.getTime(), accDistSum, prevAccDistSum, currIndex));
        }
        
     }
     catch (Exception e)
     {
        // Failures are logged and swallowed; points added so far remain.
        Log.e(TAG, "computeStudy(), Computation failed.", e);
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
      // Built once and cached for the study's lifetime.
      if(mDataDef == null)
      {
         mDataDef = new DataDefinition("Acc/Dist");
         mDataDef.addField(new DataField("ACC/DIST", new DataField.DataFieldReader()
         {
            @Override public Double getFieldValue(IDataPoint dataPoint)
            {
               // Other point types yield null for the field.
               if(dataPoint instanceof AccDistValue)
               {
                  return ((AccDistValue)dataPoint).AccDist;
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
               // Values are printed with Double.toString, e.g. 500.0 as "500.0", without rounding.
               return Double.toString(value);
            }
         },
         true,
         false));
      }
      
      return mDataDef;
   }
   
   // DATA :: Get data source
   @Override
   public IDataSource getDataSource() { return mData; }

   
   
}
