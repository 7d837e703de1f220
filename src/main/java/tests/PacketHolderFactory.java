/*
 * Makes a fresh PacketHolder whose buffer has exactly the requested size.
 */
package tests;

import com.bratefen.softRefHolderPool.SoftRefHolderFactory;

public class PacketHolderFactory implements SoftRefHolderFactory<PacketHolder> {

    @Override
    public PacketHolder createNewInstance(int size) {
        return new PacketHolder(size);
    }
}
