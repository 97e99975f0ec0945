/*
 * Serializes primitives, primitive arrays and strings into a growable byte array in big-endian
 * order, and reads them back with the same layout. One cursor, idx, is shared by every relative
 * read and write. Writes store at the cursor and advance it, growing the array by a fixed step
 * when a store hits the end. Reads consume from the cursor and advance it. Absolute-index variants
 * take a position, leave the cursor untouched and never grow the array. Arrays and strings carry a
 * 4-byte length prefix, with -1 marking null, and after writing, toByteArray returns the bytes up
 * to the cursor and rewinds it to 0, while reading back in place needs reset or position first.
 */
package com.cyrario.iris.util;

public class DataBuffer {

    private static final int DEFAULT_INITIAL_BUFFER_SIZE=1024;
    /**
     * Each reallocate adds exactly this many bytes, so growth is linear: a 1024-byte buffer asked
     * to take 3000 bytes at position 0 grows to 2048, fails again, then grows to 3072 and
     * succeeds.
     */
    private static final int DEFAULT_INCREASE_SIZE=1024;


    /**
     * Growth replaces this array with a larger copy, so an array handed to the wrapping
     * constructor stops receiving writes once the first reallocate happens.
     */
    private byte[]buffer;

    /**
     * Reads are bounded only by the array's capacity, not by how much was written, so reading past
     * the written end yields whatever bytes the array already holds.
     */
    private int idx;

    public DataBuffer(){
        this(DEFAULT_INITIAL_BUFFER_SIZE);

    }

    /**
     * Wraps the given array itself with the cursor at 0, so reads start at its first byte and
     * writes overwrite it from the front.
     */
    public DataBuffer(byte[]buffer){
         this.buffer=buffer;
         idx=0;
    }

    /**
     * A size of 0 is accepted; the first relative write then grows the array in 1024-byte steps
     * until the value fits.
     */
    public DataBuffer(int initialSize){
        idx=0;
        this.buffer=new byte[ initialSize];
    }

    /**
     * System.arraycopy checks bounds before copying anything, so a failed attempt leaves the array
     * unchanged; the loop grows it and retries until data fits from the cursor onward.
     */
    public void write(byte[]data){
        while (true) {
            try {
                System.arraycopy(data, 0, buffer, idx, data.length);
                idx+=data.length;
                return;
            } catch (IndexOutOfBoundsException ex) {
                reallocate();
            }
        }
    }

    /**
     * Copies length bytes starting at offset in data; the cursor advances only once the copy has
     * succeeded, so each retry after growth starts from the same position.
     */
    public void write(byte[]data,int offset,int length){
        while (true) {
            try {
                System.arraycopy(data, offset, buffer, idx, length);
                idx+=length;
                return;
            } catch (IndexOutOfBoundsException ex) {
                reallocate();
            }
        }
    }

    /**
     * Overwrites bytes at the absolute startOffset without moving the cursor or growing the array,
     * so all of data must fit below the current capacity.
     */
    public void write(int startOffset,byte[] data){
        System.arraycopy(data,0,buffer,startOffset,data.length);
    }

    /**
     * Here startOffset is a position in the destination array; the source is the cursor, which
     * advances by length.
     */
    public void read(byte[]data,int startOffset,int length){
        System.arraycopy(buffer,idx,data,startOffset,length);
        idx+=length;
    }

     public void read(byte[]data){
        System.arraycopy(buffer,idx,data,0,data.length);
        idx+=data.length;
    }

    /**
     * Unlike read(byte[],int,int), startOffset here is a position in this buffer; it fills all of
     * data and leaves the cursor alone.
     */
    public void read(int startOffset,byte[] data){
        System.arraycopy(buffer,startOffset,data,0,data.length);
    }


    public void writeByte(byte v) {
        while (true) {
            try {
                // Masking with 0xFF and casting back to byte leaves v unchanged; only the store
                // itself can overflow and trigger growth.
                buffer[idx] = (byte) ((v) & 0xFF);
                idx++;
                return;
            } catch (IndexOutOfBoundsException ex) {
                reallocate();
            }
        }
    }

    /**
     * The parameter idx hides the cursor field, so this store leaves the cursor where it was and
     * does not grow the array.
     */
    public void writeByte(int idx,byte v) {
        buffer[idx] = (byte) ((v) & 0xFF);

    }


    public byte readByte(){
        return buffer[idx++];
    }

    public byte readByte(int idx){
        return buffer[idx];
    }


    public void writeInt(int v) {
        while (true) {
            try {

                // If the end is hit partway, the earlier bytes are already stored but idx has not
                // moved, so after reallocate copies the old array the retry rewrites all four
                // bytes from the same start.
                buffer[idx] = (byte) (v >>> 24);
                buffer[idx + 1] = (byte) (v >>> 16);
                buffer[idx + 2] = (byte) (v >>> 8);
                buffer[idx + 3] = (byte) (v);
                idx = idx + 4;
                return;
            } catch (IndexOutOfBoundsException ex) {
                reallocate();
            }
        }
    }

    /**
     * Absolute variants like this one throw ArrayIndexOutOfBoundsException instead of growing when
     * the bytes would run past the capacity.
     */
    public void writeInt(int idx,int v) {
        buffer[idx] = (byte) (v >>> 24);
        buffer[idx + 1] = (byte) (v >>> 16);
        buffer[idx + 2] = (byte) (v >>> 8);
        buffer[idx + 3] = (byte) (v);
    }

    public int readInt(){
        // Each byte is masked with 0xFF so a negative byte does not sign-extend into the higher
        // bits; bytes 00 00 01 02 give ((0*256+0)*256+1)*256+2 = 258.
        int v=((((((buffer[0+idx]&0xFF) << 8) +
                 (buffer[1+idx]&0xFF)) << 8) +
                 (buffer[2+idx]&0xFF)) << 8)+
                 (buffer[3+idx]&0xFF);
        idx=idx+4;
        return v;
    }

    public int readInt(int idx){
        int v=((((((buffer[0+idx]&0xFF) << 8) +
                 (buffer[1+idx]&0xFF)) << 8) +
                 (buffer[2+idx]&0xFF)) << 8)+
                 (buffer[3+idx]&0xFF);
        return v;
    }

    public void writeLong(long v) {
        while (true) {
            try {

                 buffer[idx + 0] = (byte)(v >>> 56);
                 buffer[idx + 1] = (byte)(v >>> 48);
                 buffer[idx + 2] = (byte)(v >>> 40);
                 buffer[idx + 3] = (byte)(v >>> 32);
                 buffer[idx + 4] = (byte)(v >>> 24);
                 buffer[idx + 5] = (byte)(v >>> 16);
                 buffer[idx + 6] = (byte)(v >>>  8);
                 buffer[idx + 7] = (byte)(v >>>  0);

                idx = idx +8;
                return;
            } catch (IndexOutOfBoundsException ex) {
                reallocate();
            }
        }
    }

    public void writeLong(int idx,long v) {

        // idx++ here advances the local parameter, not the cursor field, so the eight bytes land
        // at idx..idx+7 and the cursor is unchanged.
        buffer[idx++] = (byte)(v >>> 56);
        buffer[idx++] = (byte)(v >>> 48);
        buffer[idx++] = (byte)(v >>> 40);
        buffer[idx++] = (byte)(v >>> 32);
        buffer[idx++] = (byte)(v >>> 24);
        buffer[idx++] = (byte)(v >>> 16);
        buffer[idx++] = (byte)(v >>>  8);
        buffer[idx] = (byte)(v >>>  0);

    }

    public long readLong(){
        // Java evaluates the idx++ operands left to right, so bytes are consumed in stored order;
        // casting each byte to long before shifting keeps the upper 32 bits from being lost.
        long v=((((((((((((((long)(buffer[idx++]&0xFF)<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF);

        return v;
    }

    public long readLong(int idx){
        long v=((((((((((((((long)(buffer[idx++]&0xFF)<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx]&0xFF);

        return v;
    }



    public void writeShort(short v) {
        while (true) {
            try {
                buffer[idx] = (byte) (v >>> 8);
                buffer[idx + 1] = (byte) (v);
                idx = idx + 2;
                return;
            } catch (IndexOutOfBoundsException ex) {
                reallocate();
            }
        }
    }

    public void writeShort(int idx,short v) {
        buffer[idx++] = (byte) (v >>> 8);
        buffer[idx] = (byte) (v );
    }

    public short readShort(){
        // The sum is computed as an int and cast back to short, which restores the sign: bytes FF
        // FE give 65534, which becomes -2.
        short v=(short)(( (short)(buffer[idx++]&0xFF) << 8) +
               (( short)(buffer[idx++]&0xFF) ));
         return v;
    }

    public short readShort(int idx){
        short v=(short)(((short)(buffer[idx++]&0xFF) << 8) +
                (short)(buffer[idx]&0xFF) );
         return v;
    }


    public void writeFloat(float v) {
        // Raw bits are used, so a NaN is written with its exact bit pattern rather than collapsed
        // to one canonical NaN.
        int i=Float.floatToRawIntBits(v);
        while (true) {
            try {
                buffer[idx] = (byte) (i >>> 24) ;
                buffer[idx + 1] = (byte) (i >>> 16) ;
                buffer[idx + 2] = (byte) (i >>> 8) ;
                buffer[idx + 3] = (byte) (i );
                idx = idx + 4;
                return;
            } catch (IndexOutOfBoundsException ex) {
                reallocate();
            }
        }
    }

    public void writeFloat(int idx,float v) {
        int i=Float.floatToRawIntBits(v);

        buffer[idx++] = (byte) (i >>> 24) ;
        buffer[idx++] = (byte) (i >>> 16) ;
        buffer[idx++] = (byte) (i >>> 8) ;
        buffer[idx] = (byte) (i );
    }

    public float readFloat(){
        int i=((((((buffer[idx++]&0xFF) << 8) +
               (buffer[idx++]&0xFF)) << 8) +
               (buffer[idx++]&0xFF)) << 8) +
               (buffer[idx++]&0xFF);
        return Float.intBitsToFloat(i);
    }

    public float readFloat(int idx){
        int i=((((((buffer[idx++]&0xFF) << 8) +
               (buffer[idx++]&0xFF)) << 8) +
               (buffer[idx++]&0xFF)) << 8) +
               (buffer[idx]&0xFF);
        return Float.intBitsToFloat(i);
    }

    public void writeDouble(double v) {
        // Same raw-bit rule as writeFloat, spread over eight bytes with the most significant
        // first.
        long i=Double.doubleToRawLongBits(v);
        while (true) {
            try {
                buffer[idx] = (byte) (i >>> 56) ;
                buffer[idx + 1] = (byte) (i >>> 48) ;
                buffer[idx + 2] = (byte) (i >>> 40) ;
                buffer[idx + 3] = (byte) (i >>> 32) ;
                buffer[idx + 4] = (byte) (i >>> 24) ;
                buffer[idx + 5] = (byte) (i >>> 16) ;
                buffer[idx + 6] = (byte) (i >>> 8) ;
                buffer[idx + 7] = (byte) (i );
                idx = idx + 8;
                return;
            } catch (IndexOutOfBoundsException ex) {
                reallocate();
            }
        }
    }

    public void writeDouble(int idx,double v) {
        long i=Double.doubleToRawLongBits(v);
        buffer[idx++] = (byte) (i >>> 56) ;
        buffer[idx++] = (byte) (i >>> 48) ;
        buffer[idx++] = (byte) (i >>> 40) ;
        buffer[idx++] = (byte) (i >>> 32) ;
        buffer[idx++] = (byte) (i >>> 24) ;
        buffer[idx++] = (byte) (i >>> 16) ;
        buffer[idx++] = (byte) (i >>> 8) ;
        buffer[idx] = (byte) (i );
    }

    public double readDouble(){
        long i=((((((((((((((long)(buffer[idx++]&0xFF) << 8) +
               (long)(buffer[idx++]&0xFF)) << 8) +
               (long)(buffer[idx++]&0xFF)) << 8) +
               (long)(buffer[idx++]&0xFF)) << 8) +
               (long)(buffer[idx++]&0xFF)) << 8) +
               (long)(buffer[idx++]&0xFF)) << 8) +
               (long)(buffer[idx++]&0xFF)) << 8) +
               (long)(buffer[idx++]&0xFF);
        return Double.longBitsToDouble(i);
    }

    public double readDouble(int idx){
        long i=((((((((((((((long)(buffer[idx++]&0xFF) << 8) +
               (long)(buffer[idx++]&0xFF)) << 8) +
               (long)(buffer[idx++]&0xFF)) << 8) +
               (long)(buffer[idx++]&0xFF)) << 8) +
               (long)(buffer[idx++]&0xFF)) << 8) +
               (long)(buffer[idx++]&0xFF)) << 8) +
               (long)(buffer[idx++]&0xFF)) << 8) +
               (long)(buffer[idx]&0xFF);
        return Double.longBitsToDouble(i);
    }

    public void writeBoolean(boolean v) {
        while (true) {
            try {
                if (v) {
                    buffer[idx] = 1;
                } else {
                    buffer[idx] = 0;
                }
                idx++;
                return;
            } catch (IndexOutOfBoundsException ex) {
                reallocate();
            }
        }
    }

    public void writeBoolean(int idx,boolean v) {
        if (v) {
            buffer[idx] = 1;
        } else {
            buffer[idx] = 0;
        }
    }

    public boolean readBoolean(){
        // Any nonzero byte reads as true, not only the 1 that writeBoolean stores.
        if(buffer[idx++]==0){
            return false;
        }else{
            return true;
        }
    }

    public boolean readBoolean(int idx){
        if(buffer[idx]==0){
            return false;
        }else{
            return true;
        }
    }



    public void writeChar(char v) {
        while (true) {
            try {
                buffer[idx] = (byte) (v >>> 8) ;
                buffer[idx + 1] = (byte) v ;
                idx = idx + 2;
                return;
            } catch (IndexOutOfBoundsException ex) {
                reallocate();
            }
        }
    }

    public void writeChar(int idx,char v) {


        buffer[idx++] = (byte) (v >>> 8) ;
        buffer[idx] = (byte) v ;

    }

    public char readChar(){

        // char is unsigned, so bytes FF FE give 65534 rather than a negative value.
        char v=(char)(((char)(buffer[idx++]&0xFF) << 8) +
               ((char)(buffer[idx++]&0xFF)) );
        return v;
    }

    public char readChar(int idx){

        char v=(char)(((char)(buffer[idx++]&0xFF) << 8) +
               ((char)(buffer[idx]&0xFF)) );
        return v;
    }

    public void writeIntArray(int[]v) {
        // A null array is written as length -1 with no elements, which keeps it distinct from an
        // empty array written as length 0; an array holding 7 becomes 00 00 00 01 00 00 00 07.
        if(v==null){
           writeInt(-1);
           return;
        }
        int len=v.length;
        writeInt(len);
        // Each element has its own grow-and-retry loop, so growth can happen between elements
        // after the length prefix is already stored.
        for(int i=0;i<len;i++){
            while (true) {
                try {


                    buffer[idx] = (byte) (v[i] >>> 24);
                    buffer[idx + 1] = (byte) (v[i] >>> 16);
                    buffer[idx + 2] = (byte) (v[i] >>> 8);
                    buffer[idx + 3] = (byte) (v[i]);
                    idx = idx + 4;
                    break;
                } catch (IndexOutOfBoundsException ex) {
                    reallocate();
                }
            }
        }
    }

    public int[] readIntArray(){
        int len=readInt();
        // Any negative length, not only -1, is read back as null.
        if(len<0){
            return null;
        }
        // The claimed length is checked against the bytes left in the array before allocating, so
        // a corrupt length fails with IndexOutOfBoundsException instead of building a huge array;
        // length 0 passes and yields an empty array.
        checkRemaining(len,4);
        int[] array=new int[len];
        for(int i=0;i<len;i++){
           array[i]=((((((buffer[idx++]&0xFF) << 8) +
                     (buffer[idx++]&0xFF)) << 8) +
                     (buffer[idx++]&0xFF)) << 8)+
                     (buffer[idx++]&0xFF);
        }
        return array;
    }

    public void writeLongArray(long[] v) {
        if(v==null){
           writeInt(-1);
           return;
        }
        int len=v.length;
        writeInt(len);
        for(int i=0;i<len;i++) {
            while (true) {
                try {
                    buffer[idx + 0] = (byte) (v[i] >>> 56);
                    buffer[idx + 1] = (byte) (v[i] >>> 48);
                    buffer[idx + 2] = (byte) (v[i] >>> 40);
                    buffer[idx + 3] = (byte) (v[i] >>> 32);
                    buffer[idx + 4] = (byte) (v[i] >>> 24);
                    buffer[idx + 5] = (byte) (v[i] >>> 16);
                    buffer[idx + 6] = (byte) (v[i] >>> 8);
                    buffer[idx + 7] = (byte) (v[i] >>> 0);

                    idx = idx + 8;
                    break;
                } catch (IndexOutOfBoundsException ex) {
                    reallocate();
                }
            }
        }
    }

    public long[] readLongArray(){
        int len=readInt();
        if(len<0){
           return null;
        }
        checkRemaining(len,8);
        long[] array=new long[len];
        for (int i=0;i<len;i++){
          array[i] =((((((((((((((long)(buffer[idx++]&0xFF)<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF))<<8) +
                 (long)(buffer[idx++]&0xFF);
        }
        return array;
    }

    public void writeFloatArray(float[] v) {
        if(v==null){
           writeInt(-1);
           return;
        }
        int len=v.length;
        writeInt(len);
        for(int i=0;i<len;i++) {
            // Raw bit conversion, as in writeFloat, keeps each NaN's exact pattern.
            int j=Float.floatToRawIntBits(v[i]);
            while (true) {
                try {
                    buffer[idx] = (byte) (j >>> 24) ;
                    buffer[idx + 1] = (byte) (j >>> 16) ;
                    buffer[idx + 2] = (byte) (j >>> 8) ;
                    buffer[idx + 3] = (byte) (j ) ;
                    idx = idx + 4;
                    break;
                } catch (IndexOutOfBoundsException ex) {
                    reallocate();
                }
            }
        }
    }

    public float[] readFloatArray() {
        int len=readInt();
        if(len<0){
           return null;
        }
        checkRemaining(len,4);
        float[] array=new float[len];
        for (int i=0;i<len;i++){
           int j=((((((buffer[idx++]&0xFF) << 8) +
                  (buffer[idx++]&0xFF)) << 8) +
                  (buffer[idx++]&0xFF)) << 8) +
                  (buffer[idx++]&0xFF);
          array[i]=Float.intBitsToFloat(j);
        }
        return array;
    }

    public void writeDoubleArray(double[] v) {
         if(v==null){
           writeInt(-1);
           return;
        }
        int len=v.length;
        writeInt(len);
        for(int i=0;i<len;i++) {
            long j=Double.doubleToRawLongBits(v[i]);
            while (true) {
                try {
                    buffer[idx] = (byte) (j >>> 56) ;
                    buffer[idx + 1] = (byte) (j >>> 48) ;
                    buffer[idx + 2] = (byte) (j >>> 40) ;
                    buffer[idx + 3] = (byte) (j >>> 32) ;
                    buffer[idx + 4] = (byte) (j >>> 24) ;
                    buffer[idx + 5] = (byte) (j  >>> 16) ;
                    buffer[idx + 6] = (byte) (j >>> 8) ;
                    buffer[idx + 7] = (byte) (j );
                    idx = idx + 8;
                    break;
                } catch (IndexOutOfBoundsException ex) {
                    reallocate();
                }
            }
        }
    }

    public double[] readDoubleArray() {
        int len=readInt();
        if(len<0){
           return null;
        }
        checkRemaining(len,8);
        double[] array=new double[len];
        for (int i=0;i<len;i++){
            long j=((((((((((((((long)(buffer[idx++]&0xFF) << 8) +
                   (long)(buffer[idx++]&0xFF)) << 8) +
                   (long)(buffer[idx++]&0xFF)) << 8) +
                   (long)(buffer[idx++]&0xFF)) << 8) +
                   (long)(buffer[idx++]&0xFF)) << 8) +
                   (long)(buffer[idx++]&0xFF)) << 8) +
                   (long)(buffer[idx++]&0xFF)) << 8) +
                   (long)(buffer[idx++]&0xFF);
           array[i]=Double.longBitsToDouble(j);
        }
        return array;
    }

    public void writeShortArray(short[] v) {
         if(v==null){
           writeInt(-1);
           return;
        }
        int len=v.length;
        writeInt(len);
        for(int i=0;i<len;i++) {
            short j=v[i];
            while (true) {
                try {
                    buffer[idx] = (byte) (j >>> 8) ;
                    buffer[idx + 1] = (byte) (j) ;
                    idx = idx + 2;
                    break;
                } catch (IndexOutOfBoundsException ex) {
                    reallocate();
                }
            }
        }
    }

    public short[] readShortArray() {
        int len=readInt();
        if(len<0){
           return null;
        }
        checkRemaining(len,2);
        short[] array=new short[len];
        for (int i=0;i<len;i++){
           array[i]=(short)(((short)(buffer[idx++]&0xFF) << 8) +
               ((short)(buffer[idx++]&0xFF)));
        }
        return array;
    }

    public void writeBooleanArray(boolean[] v) {
         if(v==null){
           writeInt(-1);
           return;
        }
        int len=v.length;
        writeInt(len);
        for(int i=0;i<len;i++) {
            boolean j=v[i];
            while (true) {
                try {
                    if (j) {
                        buffer[idx] = 1;
                    } else {
                        buffer[idx] = 0;
                    }
                    idx++;
                    break;
                } catch (IndexOutOfBoundsException ex) {
                    reallocate();
                }
            }
        }
    }

    public boolean[] readBooleanArray() {
        int len=readInt();
        if(len<0){
           return null;
        }
        checkRemaining(len,1);
        boolean[]array=new boolean[len];
        for (int i=0;i<len;i++){
            // Unlike readBoolean, only a stored 1 becomes true; 0 and every other byte value
            // become false.
            if(buffer[idx++]==1){
               array[i]=true;
            }else{
               array[i]=false;
            }
        }
        return array;
    }

    public void writeCharArray(char[] v) {
        if(v==null){
           writeInt(-1);
           return;
        }
        int len=v.length;
        writeInt(len);
        for(int i=0;i<len;i++) {
            char j=v[i];
            while (true) {
                try {
                    buffer[idx] = (byte) (j >>> 8) ;
                    buffer[idx + 1] = (byte) (j) ;
                    idx = idx + 2;
                    break;
                } catch (IndexOutOfBoundsException ex) {
                    reallocate();
                }
            }
        }
    }

    public char[] readCharArray() {
        int len=readInt();
        if(len<0){
            return null;
        }
        checkRemaining(len,2);
        char[] array=new char[len];
        for (int i=0;i<len;i++){
            array[i]=(char)(((char)(buffer[idx++]&0xFF) << 8) +
               ((char)(buffer[idx++]&0xFF)));
        }
        return array;
    }

    public void writeString(String v) {
        if (v == null) {
            writeInt(-1);
            return;
        }
        // The prefix counts UTF-16 chars, not bytes, and each char takes two bytes, so ab is
        // written as 00 00 00 02 00 61 00 62; a surrogate pair is stored as its two chars.
        int len = v.length();
        writeInt(len);
        for (int i = 0; i < len; i++) {
            char j = v.charAt(i);
            while (true) {
                try {
                    buffer[idx] = (byte) (j >>> 8);
                    buffer[idx + 1] = (byte) (j);
                    idx = idx + 2;
                    break;
                } catch (IndexOutOfBoundsException ex) {
                    reallocate();
                }
            }
        }
    }

    public String readString() {
        int len=readInt();
        if(len<0){
			return null;
        }
        checkRemaining(len,2);
        char[] ch = new char[len];
        for (int i = 0; i < len; i++) {
            ch[i]=(char)(((char)(buffer[idx++]&0xFF) << 8) +
               (char)(buffer[idx++]&0xFF) );
        }
        return new String(ch);
    }

    /**
     * Only rewinds the cursor; old bytes stay, so the next reads see them and the next writes
     * overwrite them.
     */
    public void reset(){
        idx=0;
    }

    public int position(){
        return idx;
    }

    /**
     * No range check is made: a cursor past the capacity makes the next relative read throw, while
     * the next relative write grows the array until the store fits.
     */
    public void position(int idx){
        this.idx=idx;
    }

    /**
     * Returns a new array of bytes 0 to idx-1 and rewinds the cursor, so a second call with no
     * writes in between returns an empty array; the backing array is kept for further writes.
     */
    public byte[] toByteArray(){
        byte[]b=new byte[idx];
        System.arraycopy(buffer,0,b,0,idx);
        idx=0;
        return b;
    }

    private void checkRemaining(int len,int elementSize){
        // The product is taken in long so it cannot wrap: 600000000 four-byte elements need
        // 2400000000 bytes, which as an int would wrap negative and pass. The limit is the
        // capacity after the cursor, not the written length.
        if((long)len*elementSize>(long)buffer.length-idx){
            throw new IndexOutOfBoundsException("Array length "+len+" exceeds remaining data");
        }
    }

     private void reallocate(){
        // Copies the whole old array into one a fixed step larger, so bytes already written
        // survive and the cursor still points at the same data.
        byte[]b=new byte[buffer.length+DEFAULT_INCREASE_SIZE];
        System.arraycopy(buffer,0,b,0,buffer.length);
        buffer=b;
    }


}
