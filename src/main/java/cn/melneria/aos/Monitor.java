/*
 * Collects a timestamped text log for each thread. The static methods route to a Monitor held in a
 * ThreadLocal, which is created on first use in each thread. Every entry is prefixed with the
 * milliseconds elapsed since that creation. removeMonitor discards the buffer, so the thread's
 * next call starts a new log and a new clock.
 */
package cn.melneria.aos;

public class Monitor {
	public static void log(String desc, Object obj){
		getMonitor()._log(desc,obj);
	}
	
	public static void log(String desc){
		getMonitor()._log(desc);
	}
	
	public static String getLog(){
		return getMonitor()._getLog();
	}

	public static void removeMonitor(){
		threadLocal.remove();
	}
	
	private static Monitor getMonitor(){
		return threadLocal.get();
	}
	
	private static ThreadLocal<Monitor> threadLocal = new ThreadLocal<Monitor>() {
		@Override
		protected Monitor initialValue() {
			return new Monitor();
		}
	};
	
	long start = System.currentTimeMillis();
	StringBuilder buf = new StringBuilder();
	
	void _log(String desc, Object obj){	
        long t = System.currentTimeMillis() - start;
        buf.append("[+").append(t).append("ms]").append('\t');
		buf.append(desc).append('\n');
		// A null object is logged as a fixed marker text, so toString is never called on null.
		if(obj != null){
			buf.append(obj.toString());
		} else {
			buf.append("为空！");
		}
		buf.append('\n').append('\n');
	}
	
	void _log(String desc){	
        long t = System.currentTimeMillis() - start;
        buf.append("[+").append(t).append("ms]").append('\t');
		buf.append(desc).append('\n');
	}
	
	String _getLog(){
		return buf.toString();
	}
}
