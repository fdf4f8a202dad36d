/*
 * Checks whether free heap is under 50000 bytes after one forced collection, and latches a low
 * result in lowMemory.
 */
package unnamed;

public final class LicenseCheck
{
    private static int memoryThreshold = 50000;
    
	/**
	 * Nothing here clears it, so after one low reading isMemoryLow stays true without checking
	 * again.
	 */
	public static boolean lowMemory = false;
	
	public static boolean isMemoryLow()
	{
		if (lowMemory) 
		{
			return true;
		}
		
		if (!hasEnoughMemory()) 
		{
			return true;
		}

		return false;	
	}
	
	public static boolean hasEnoughMemory() 
    {
		Runtime runtime = Runtime.getRuntime();
		
		long freeMem = runtime.freeMemory();
		if( freeMem < memoryThreshold ) 
		{
			runtime.gc();
			freeMem = runtime.freeMemory();
			if( freeMem < memoryThreshold )
			{
				lowMemory = true; 
				return false;
			}
		} 			
		return true;		
	}
}
