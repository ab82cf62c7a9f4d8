/*
 * Keeps a box's position, size and per-output arc bends as plain fields rather than child objects,
 * so it reports no children. setBounds and setBends call fireChanged, while setImpl copies another
 * layout's state without doing so. The bend helpers convert one arc's point list to and from its
 * "x,y;x,y" text form, and equals compares every field.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where a box is drawn: its bounds (width and height default to 60) and, per output, the bend
 * points of the arcs leaving it. Bounds of -1 mean "not placed". Written as "gui:" params.
 */
public class BoxLayoutIr extends BaseIr
{
    public static final int DEFAULT_SIZE = 60;
    /**
     * Marker for a coordinate that was never set; a box at -1 looks unplaced.
     */
    private static final int UNSET = -1;

    /**
     * One bend point of an arc.
     */
    public static class Point
    {
        public final int x;
        public final int y;

        public Point(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
        }

        @Override
        public int hashCode()
        {
            // For example, (1,2) hashes to 33.
            return 31 * x + y;
        }

        @Override
        public String toString()
        {
            return x + "," + y;
        }
    }

    private int x = UNSET;
    private int y = UNSET;
    private int width = DEFAULT_SIZE;
    private int height = DEFAULT_SIZE;
    /**
     * Index i holds the bends of the arc leaving output i; an empty inner list means no bends.
     */
    private final List<List<Point>> bendLists = new ArrayList<List<Point>>();

    public BoxLayoutIr(LocatedItem location)
    {
        super(location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        return Collections.emptyList();
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptBoxLayout(this);
    }

    @Override
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
    {
        // The cast assumes the other object is a BoxLayoutIr.
        BoxLayoutIr rhs = (BoxLayoutIr) other;
        x = rhs.x;
        y = rhs.y;
        width = rhs.width;
        height = rhs.height;
        bendLists.clear();
        // Each inner list is copied whatever deepOrShallow says, so later edits to either layout's
        // bends don't reach the other.
        for (List<Point> bends : rhs.bendLists)
            bendLists.add(new ArrayList<Point>(bends));
    }

    public boolean hasBounds()
    {
        // Only the position counts; width and height always have a value.
        return x != UNSET && y != UNSET;
    }

    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        fireChanged(null, null);
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public List<List<Point>> getBendLists()
    {
        // The live list, not a copy.
        return bendLists;
    }

    /**
     * Sets the bends of the arc leaving output index (0-based); missing lists before it are empty.
     */
    public void setBends(int index, List<Point> bends)
    {
        // Pads with empty lists. For example, index 2 on an empty layout adds three lists, then
        // the third is replaced.
        while (bendLists.size() <= index)
            bendLists.add(new ArrayList<Point>());
        // Copied, so later changes to the caller's list don't alter the layout.
        bendLists.set(index, new ArrayList<Point>(bends));
        fireChanged(null, null);
    }

    /**
     * "x1,y1;x2,y2;..."
     */
    public String serializeBendString(List<Point> bends)
    {
        StringBuilder sb = new StringBuilder();
        for (Point p : bends)
        {
            // Separator goes only between points: (10,20),(30,40) gives "10,20;30,40", and an
            // empty list gives "".
            if (sb.length() > 0)
                sb.append(';');
            sb.append(p.x).append(',').append(p.y);
        }
        return sb.toString();
    }

    /**
     * Reads "x1,y1;x2,y2;..." (numbers may be fractional and are rounded).
     *
     * @throws NumberFormatException for text that is not such a list
     */
    public List<Point> parseBendString(String value)
    {
        List<Point> ret = new ArrayList<Point>();
        for (String point : value.split(";"))
        {
            // Empty segments are skipped, so "" or "10,20;;30,40;" parse without error.
            if (point.trim().isEmpty())
                continue;
            String[] xy = point.split(",");
            if (xy.length != 2)
                throw new NumberFormatException("Bad bend point " + point);
            // Rounded, then cast to int, so "10.6,20.4" becomes (11,20); "abc" throws
            // NumberFormatException from parseDouble.
            ret.add(new Point((int) Math.round(Double.parseDouble(xy[0].trim())),
                    (int) Math.round(Double.parseDouble(xy[1].trim()))));
        }
        return ret;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof BoxLayoutIr))
            return false;
        BoxLayoutIr rhs = (BoxLayoutIr) o;
        return x == rhs.x && y == rhs.y && width == rhs.width && height == rhs.height && bendLists.equals(rhs.bendLists);
    }

    @Override
    public int hashCode()
    {
        // Leaves out width and height yet stays consistent with equals, since equal layouts share
        // x, y and bends.
        return 31 * (31 * x + y) + bendLists.hashCode();
    }

    @Override
    public String toString()
    {
        return "(" + x + "," + y + " " + width + "x" + height + ")";
    }
}
