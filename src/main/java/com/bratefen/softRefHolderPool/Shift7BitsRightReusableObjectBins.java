/*
 * Splits sizes into 128-wide bins: bin i holds size (i+1)<<7, and a request n above 12 goes to
 * (n-1)>>7. Requests of 12 or less use one extra bin of size 12 placed after all shift bins. For
 * maxMTU 1500, 1499>>7 = 11, so bins 0–11 cover 128 to 1536 and the small bin is at 12.
 */
package com.bratefen.softRefHolderPool;

import java.util.ArrayList;

public class Shift7BitsRightReusableObjectBins<T extends SoftRefHolder<T>> implements ReusableObjectBinStrategy<T> {
	private static final int SHIFTBITS = 7;
	private int MAXINDEXPLUSONE;
	private final ArrayList<FixedSizeReusableObjectAllocator<T>> allocatorsList;
	private String name;
	
	public Shift7BitsRightReusableObjectBins(int maxMTU, FixedSizeReusableObjectAllocatorFactory<T> fsroaf) {
		this.name = fsroaf.getName();
		int maxIndex = getIndex(maxMTU);
		MAXINDEXPLUSONE = maxIndex + 1;
		allocatorsList = new ArrayList<>(maxIndex + 1);
		for (int i = 0; i <= maxIndex; i++) {
			allocatorsList.add(fsroaf.createInstance((i+1) << SHIFTBITS));
		}
		// The loop added exactly maxIndex+1 bins, so this bin lands at index MAXINDEXPLUSONE, the
		// index getIndex returns for small sizes.
		allocatorsList.add(fsroaf.createInstance(12)); // Extra bin for sizes of 12 and under
	}
	
	@Override
	public FixedSizeReusableObjectAllocator<T> getPool(int minSize) {
		return allocatorsList.get(getIndex(minSize));
	}

	private int getIndex(int minSize) {
		// E.g. 13 gives 12>>7 = 0, 129 gives 1, and 12 goes to the extra bin.
		return (minSize > 12) ? (minSize - 1) >> SHIFTBITS : MAXINDEXPLUSONE;
	}
	
	@Override
	public String getName() {
		return name;
	}
	

}
