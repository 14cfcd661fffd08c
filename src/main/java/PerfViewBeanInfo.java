/*
 * Bean info found for PerfView by name, keeping every SimpleBeanInfo default.
 */
import java.beans.SimpleBeanInfo;

class PerfViewBeanInfo extends SimpleBeanInfo
   {
   public PerfViewBeanInfo() { }
   }
