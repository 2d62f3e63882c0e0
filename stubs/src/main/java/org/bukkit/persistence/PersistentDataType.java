// Stand-in for the Bukkit server API: the type a persistent value is stored and read as.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<Double, Double> DOUBLE = () -> Double.class;
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
