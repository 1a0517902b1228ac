/*
 * Wraps one RmsStore opened by name and keeps a static list of every store name seen. Each write
 * and read opens the store, does one save or load and closes it again.
 */
package unnamed;

public final class RecordStoreWrapper {
    public RmsStore store;
    public static String[] keys = null;
 
    // RecordStoreWrapper 的构造函数
    public RecordStoreWrapper(String storeName)
    {
        // Names already in keys are not added again, so building two wrappers for one store keeps
        // a single entry.
        if ( RecordStoreWrapper.contains( storeName, RecordStoreWrapper.keys ) == false )
            RecordStoreWrapper.keys = RecordStoreWrapper.append( storeName, RecordStoreWrapper.keys );
        try {
            this.store = new RmsStore( storeName );
        } catch ( Throwable t ) { ; }
    }
 
    // 写数据到存储空间实例中
    public final void writeValue(Object data, String name, int value )
    {
        this.store.openStore();
        this.store.saveRecord( name, data, value );
        this.store.closeStore();
    }
 
    // 从存储空间实例读取数据
    public final Object readValue( String key, int defaultValue )
    {
        Object data = null;

        this.store.openStore();
        data = this.store.loadRecord( key, defaultValue );
        this.store.closeStore();

        return data;
    }
    
    private static boolean contains( String item, String[] list ) {
        if ( list == null )
            return false;
        for ( int i = 0; i < list.length; ++i )
            if ( item.equals( list[ i ] ) )
                return true;
        
        return false;
    }
    
    /**
     * Builds a new array one longer than list with item last; a null list gives a one-element
     * array.
     */
    private static String[] append( String item, String[] list ) {
        String[] tmp;
        if ( list == null ) {
            tmp = new String[ 1 ];
            tmp[ 0 ] = item;
            return tmp;
        }

        tmp = new String[ list.length + 1 ];
        System.arraycopy( list, 0, tmp, 0, list.length );
        tmp[ tmp.length - 1 ] = item;

        return tmp;
    }
}
