// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes managed objects known to the object store from their construction, as the node runtime
 * does: a class annotated {@code @Managed} whose superclass is {@code java.lang.Object} is given
 * {@code com.lanbeto.platform.ManagedObject} as superclass, whose constructor registers the new
 * object. Only the superclass entry and the super-constructor calls change; no code moves, so
 * branch offsets and stack map frames stay valid.
 */
public final class ManagedClassTransformer {
    private static final String MANAGED = "Lcom/lanbeto/platform/annotation/Managed;";
    private static final String BASE = "com/lanbeto/platform/ManagedObject";

    private ManagedClassTransformer() {
    }

    /** A constant pool entry: its tag and raw bytes (after the tag). */
    private static final class Entry {
        final int tag;
        final byte[] data;

        Entry(int tag, byte[] data) {
            this.tag = tag;
            this.data = data;
        }
    }

    /**
     * @return the rewritten class file, or null when the class is not a managed class extending Object
     */
    public static byte[] transform(byte[] classFile) {
        try {
            return rewrite(classFile);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] rewrite(byte[] b) {
        ByteBuffer in = ByteBuffer.wrap(b);
        if (in.getInt() != 0xCAFEBABE) {
            return null;
        }
        in.getShort();
        in.getShort();
        int cpCount = in.getShort() & 0xffff;
        List<Entry> cp = new ArrayList<>();
        cp.add(null);
        for (int i = 1; i < cpCount; i++) {
            int tag = in.get() & 0xff;
            int len;
            switch (tag) {
            case 1: len = 2 + (in.getShort(in.position()) & 0xffff); break;
            case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: len = 4; break;
            case 5: case 6: len = 8; break;
            case 7: case 8: case 16: case 19: case 20: len = 2; break;
            case 15: len = 3; break;
            default: return null;
            }
            byte[] data = new byte[len];
            in.get(data);
            cp.add(new Entry(tag, data));
            if (tag == 5 || tag == 6) {
                cp.add(null);
                i++;
            }
        }
        int cpEnd = in.position();
        int access = in.getShort() & 0xffff;
        in.getShort();
        int superPos = in.position();
        int superIndex = in.getShort() & 0xffff;
        if ((access & 0x0200) != 0 || !"java/lang/Object".equals(className(cp, superIndex))) {
            return null;
        }
        int interfaces = in.getShort() & 0xffff;
        in.position(in.position() + 2 * interfaces);
        skipMembers(in);
        int methodsPos = in.position();
        skipMembers(in);
        if (!annotatedManaged(in, cp)) {
            return null;
        }

        // new constant pool entries: base class and its no-argument constructor
        int base = cp.size();
        List<Entry> added = new ArrayList<>();
        added.add(utf8(BASE));
        added.add(new Entry(7, u2(base)));
        added.add(utf8("<init>"));
        added.add(utf8("()V"));
        added.add(new Entry(12, u4(base + 2, base + 3)));
        added.add(new Entry(10, u4(base + 1, base + 4)));
        int newClass = base + 1;
        int newInit = base + 5;

        byte[] out = b.clone();
        ByteBuffer o = ByteBuffer.wrap(out);
        o.putShort(superPos, (short) newClass);
        patchConstructors(o, methodsPos, cp, newInit);

        ByteArrayOutputStream bos = new ByteArrayOutputStream(out.length + 64);
        bos.write(out, 0, 8);
        bos.write((cp.size() + added.size()) >> 8);
        bos.write((cp.size() + added.size()) & 0xff);
        bos.write(out, 10, cpEnd - 10);
        for (Entry e : added) {
            bos.write(e.tag);
            bos.write(e.data, 0, e.data.length);
        }
        bos.write(out, cpEnd, out.length - cpEnd);
        return bos.toByteArray();
    }

    private static Entry utf8(String s) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            new DataOutputStream(bos).writeUTF(s);
            return new Entry(1, bos.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] u2(int a) {
        return new byte[] {(byte) (a >> 8), (byte) a};
    }

    private static byte[] u4(int a, int c) {
        return new byte[] {(byte) (a >> 8), (byte) a, (byte) (c >> 8), (byte) c};
    }

    private static int u2(byte[] d, int off) {
        return ((d[off] & 0xff) << 8) | (d[off + 1] & 0xff);
    }

    private static String utf8At(List<Entry> cp, int index) {
        Entry e = cp.get(index);
        if (e == null || e.tag != 1) {
            return null;
        }
        try {
            return new java.io.DataInputStream(new java.io.ByteArrayInputStream(e.data)).readUTF();
        } catch (IOException ex) {
            return null;
        }
    }

    private static String className(List<Entry> cp, int classIndex) {
        Entry e = cp.get(classIndex);
        return e == null || e.tag != 7 ? null : utf8At(cp, u2(e.data, 0));
    }

    private static void skipMembers(ByteBuffer in) {
        int count = in.getShort() & 0xffff;
        for (int i = 0; i < count; i++) {
            in.position(in.position() + 6);
            skipAttributes(in);
        }
    }

    private static void skipAttributes(ByteBuffer in) {
        int count = in.getShort() & 0xffff;
        for (int i = 0; i < count; i++) {
            in.getShort();
            int len = in.getInt();
            in.position(in.position() + len);
        }
    }

    /** @return true when the class's RuntimeVisibleAnnotations hold @Managed */
    private static boolean annotatedManaged(ByteBuffer in, List<Entry> cp) {
        int count = in.getShort() & 0xffff;
        for (int i = 0; i < count; i++) {
            String name = utf8At(cp, in.getShort() & 0xffff);
            int len = in.getInt();
            int end = in.position() + len;
            if ("RuntimeVisibleAnnotations".equals(name)) {
                int n = in.getShort() & 0xffff;
                for (int a = 0; a < n; a++) {
                    if (MANAGED.equals(utf8At(cp, in.getShort(in.position()) & 0xffff))) {
                        return true;
                    }
                    skipAnnotation(in);
                }
            }
            in.position(end);
        }
        return false;
    }

    private static void skipAnnotation(ByteBuffer in) {
        in.getShort();
        int pairs = in.getShort() & 0xffff;
        for (int p = 0; p < pairs; p++) {
            in.getShort();
            skipElementValue(in);
        }
    }

    private static void skipElementValue(ByteBuffer in) {
        int tag = in.get() & 0xff;
        switch (tag) {
        case 'e': in.getShort(); in.getShort(); break;
        case '@': skipAnnotation(in); break;
        case '[':
            int n = in.getShort() & 0xffff;
            for (int i = 0; i < n; i++) {
                skipElementValue(in);
            }
            break;
        default: in.getShort(); break;
        }
    }

    /** In every constructor, points the call of Object's constructor on this object at the base class's. */
    private static void patchConstructors(ByteBuffer o, int methodsPos, List<Entry> cp, int newInit) {
        o.position(methodsPos);
        int count = o.getShort() & 0xffff;
        for (int m = 0; m < count; m++) {
            o.getShort();
            String name = utf8At(cp, o.getShort() & 0xffff);
            o.getShort();
            int attrs = o.getShort() & 0xffff;
            for (int a = 0; a < attrs; a++) {
                String attr = utf8At(cp, o.getShort() & 0xffff);
                int len = o.getInt();
                int end = o.position() + len;
                if ("<init>".equals(name) && "Code".equals(attr)) {
                    o.getShort();
                    o.getShort();
                    int codeLength = o.getInt();
                    patchCode(o, o.position(), codeLength, cp, newInit);
                }
                o.position(end);
            }
        }
    }

    private static void patchCode(ByteBuffer o, int start, int length, List<Entry> cp, int newInit) {
        int pendingNew = 0;
        int pc = 0;
        while (pc < length) {
            int op = o.get(start + pc) & 0xff;
            if (op == 0xbb) {
                pendingNew++;
            } else if (op == 0xb7) {
                int index = o.getShort(start + pc + 1) & 0xffff;
                Entry ref = cp.get(index);
                Entry nat = cp.get(u2(ref.data, 2));
                if ("<init>".equals(utf8At(cp, u2(nat.data, 0)))) {
                    if (pendingNew > 0) {
                        pendingNew--;
                    } else if ("java/lang/Object".equals(className(cp, u2(ref.data, 0)))) {
                        o.putShort(start + pc + 1, (short) newInit);
                    }
                }
            }
            pc += length(o, start, pc, op);
        }
    }

    /** @return the length of the instruction at pc */
    private static int length(ByteBuffer o, int start, int pc, int op) {
        if (op == 0xaa || op == 0xab) {
            int p = pc + 1;
            p += (4 - (p % 4)) % 4;
            if (op == 0xaa) {
                int low = o.getInt(start + p + 4);
                int high = o.getInt(start + p + 8);
                return p - pc + 12 + 4 * (high - low + 1);
            }
            int pairs = o.getInt(start + p + 4);
            return p - pc + 8 + 8 * pairs;
        }
        if (op == 0xc4) {
            return (o.get(start + pc + 1) & 0xff) == 0x84 ? 6 : 4;
        }
        return LENGTHS[op];
    }

    private static final int[] LENGTHS = new int[256];

    static {
        java.util.Arrays.fill(LENGTHS, 1);
        for (int op : new int[] {0x10, 0x12, 0x15, 0x16, 0x17, 0x18, 0x19, 0x36, 0x37, 0x38, 0x39, 0x3a, 0xa9, 0xbc}) {
            LENGTHS[op] = 2;
        }
        for (int op : new int[] {0x11, 0x13, 0x14, 0x84, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xbb, 0xbd, 0xc0, 0xc1,
            0xc6, 0xc7}) {
            LENGTHS[op] = 3;
        }
        for (int op = 0x99; op <= 0xa8; op++) {
            LENGTHS[op] = 3;
        }
        LENGTHS[0xc5] = 4;
        for (int op : new int[] {0xb9, 0xba, 0xc8, 0xc9}) {
            LENGTHS[op] = 5;
        }
    }
}
