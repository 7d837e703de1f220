/*
 * Splits sizes into bins 100 wide: bin i holds objects of size (i+1)*100, and a request of size n
 * goes to bin (n-1)/100. Sizes 1–100 share bin 0 and 101–200 share bin 1, up to the bin holding
 * maxMTU.
 */
package com.bratefen.softRefHolderPool;

import java.util.ArrayList;

public class ModHundredReusableObjectBins<T extends SoftRefHolder<T>> implements ReusableObjectBinStrategy<T> {
	private final int MODSIZE = 100;
	private final ArrayList<FixedSizeReusableObjectAllocator<T>> allocatorsList;
	private String name;
	
	public ModHundredReusableObjectBins(int maxMTU, FixedSizeReusableObjectAllocatorFactory<T> fsroaf) {
		this.name = fsroaf.getName(); 
		int maxIndex = getIndex(maxMTU);
		allocatorsList = new ArrayList<>(maxIndex + 1);
		for (int i = 0; i <= maxIndex; i++) {
			allocatorsList.add(fsroaf.createInstance((i + 1) * MODSIZE));
		}
	}
	
	@Override
	public FixedSizeReusableObjectAllocator<T> getPool(int minSize) {
		return allocatorsList.get(getIndex(minSize));
	}

	private int getIndex(int minSize) {
		// Sizes above (maxIndex+1)*100 give an index past the list, and ArrayList.get throws.
		return (minSize - 1) / MODSIZE;
	}

	@Override
	public String getName() {
		return name;
	}
}
