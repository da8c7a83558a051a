package com.mitetia.util;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Static helpers for Android Point, PointF, Rect and RectF. scaleRect, clipLineSegmentToRect and
 * centerRect change the objects passed in rather than returning new ones.
 */
public class GeometryUtil {
	
	private GeometryUtil() {}
	
	public enum ScaleFlags { ShrinkToFit, ExpandToFit };
	
	/**
	 * Scales the supplied rectangle so that it fits the given rectangle,
	 * keeping its aspect ratio. If no scaling flags are specified then the
	 * rect is left unchanged.
	 * 
	 * @param rect
	 * @param scaleTo
	 * @param flags
	 */
	public static void scaleRect(Rect rect, Rect scaleTo, EnumSet<ScaleFlags> flags) {
		float scale;
		Rect newRect;
		
		// Shrinking is chosen when either side is larger than the target, even if the other side
		// is smaller.
		if(rect.width() > scaleTo.width() || rect.height() > scaleTo.height()) {
			// shrink
			if(flags.contains(ScaleFlags.ShrinkToFit)) {
				// The smaller ratio makes both sides fit: 200x100 into 100x100 gives min(0.5, 1.0)
				// = 0.5, so 100x50.
				scale = Math.min(scaleTo.width() / (float) rect.width(), scaleTo.height() / (float) rect.height());
				newRect = new Rect(rect.left, rect.top, rect.left + (int) (rect.width() * scale), rect.top + (int) (rect.height() * scale));
				rect.set(newRect);
			}
		} else {
			// expand
			if(flags.contains(ScaleFlags.ExpandToFit)) {
				// The larger ratio makes the result cover the target, so it can overflow on one
				// axis: 50x25 into 100x100 gives max(2, 4) = 4, so 200x100.
				scale = Math.max(scaleTo.width() / (float) rect.width(), scaleTo.height() / (float) rect.height());
				newRect = new Rect(rect.left, rect.top, rect.left + (int) (rect.width() * scale), rect.top + (int) (rect.height() * scale));
				rect.set(newRect);
			}
		}
	}
	
	/**
	 * This function computes the dot product of AB and BC
	 * AB . BC = |AB| * |BC| * cos(theta) 
	 * interpreting the result:
	 * dot < 0 then >90 degrees
	 * dot = 0 then 90 degrees
	 * dot > 0 then <90 degrees
	 *      
	 * @param a first point
	 * @param b second point
	 * @param c third point
	 * @return dot product of ab and bc
	 * 
	 */
	private static int dot(int[] a, int[] b, int[] c) {
		int[] ab = new int[2]; 
		int[] bc = new int[2]; 
		ab[0] = b[0] - a[0]; 
		ab[1] = b[1] - a[1]; 
		bc[0] = c[0] - b[0]; 
		bc[1] = c[1] - b[1]; 
		return (ab[0] * bc[0]) + (ab[1] * bc[1]);
	}
	
	/**
	 * This function computes the dot product of AB and BC
	 * AB . BC = |AB| * |BC| * cos(theta) 
	 * interpreting the result:
	 * dot < 0 then >90 degrees
	 * dot = 0 then 90 degrees
	 * dot > 0 then <90 degrees
	 *      
	 * @param lineStart line segment start
	 * @param lineEnd line segment end
	 * @param point point in question
	 * @return dot product of ab and bc where b is the lineEnd point.
	 * 
	 */
	private static int dot(Point lineStart, Point lineEnd, Point point) {
		// The vectors run from lineStart to lineEnd and from lineEnd to point, so a positive
		// result means point lies past lineEnd. E.g. (0,0),(10,0),(15,3) gives 10*5 + 0*3 = 50.
		int[] ab = new int[2]; 
		int[] bc = new int[2]; 
		ab[0] = lineEnd.x - lineStart.x; 
		ab[1] = lineEnd.y - lineStart.y; 
		bc[0] = point.x - lineEnd.x; 
		bc[1] = point.y - lineEnd.y; 
		return (ab[0] * bc[0]) + (ab[1] * bc[1]);
	}
	
	/**
	 * This function computes the dot product of AB and BC
	 * AB . BC = |AB| * |BC| * cos(theta) 
	 * interpreting the result:
	 * dot < 0 then >90 degrees
	 * dot = 0 then 90 degrees
	 * dot > 0 then <90 degrees
	 *      
	 * @param lineStart line segment start
	 * @param lineEnd line segment end
	 * @param point point in question
	 * @return dot product of ab and bc where b is the lineEnd point.
	 * 
	 */
	private static float dot(PointF lineStart, PointF lineEnd, PointF point) {
		float[] ab = new float[2]; 
		float[] bc = new float[2]; 
		ab[0] = lineEnd.x - lineStart.x; 
		ab[1] = lineEnd.y - lineStart.y; 
		bc[0] = point.x - lineEnd.x; 
		bc[1] = point.y - lineEnd.y; 
		return (ab[0] * bc[0]) + (ab[1] * bc[1]);
	}
	
	/**
	 * This function computes the z-component of the cross product
	 * of the vectors AB and AC.
	 * 
	 * interpreting results:
	 * ab cross ac > 0 c left of ab - counter clockwise
	 * ab cross ac = 0 c is on ab
	 * ab cross ac < 0 c is right of ab - clockwise
	 * 
	 * @param a segment's start point
	 * @param b segment's end point
	 * @param c point to compute initial direction from ab to ac
	 * @return counter clockwise determinant of ab and ac
	 */
	private static int cross(int[] a, int[] b, int[] c) {
		// compute vectors AB and AC
		int[] ab = new int[2];
		int[] ac = new int[2];
		ab[0] = b[0] -a[0];
		ab[1] = b[1] -a[1];
		ac[0] = c[0] -a[0];
		ac[1] = c[1] -a[1];
		
		return ((ab[0] * ac[1]) - (ab[1] * ac[0]));
	}
	
	
	/**
	 * This function computes the z-component of the cross product
	 * of the vectors AB and AC.
	 * 
	 * interpreting results:
	 * ab cross ac > 0 c left of ab - counter clockwise
	 * ab cross ac = 0 c is on ab
	 * ab cross ac < 0 c is right of ab - clockwise
	 * 
	 * @param lineStart segment's start point
	 * @param lineEnd segment's end point
	 * @param point point to compute initial direction from ab to ac
	 * @return counter clockwise determinant of ab and ac
	 */
	private static int cross(Point lineStart, Point lineEnd, Point point) {
		// compute vectors AB and AC
		int[] ab = new int[2];
		// The result is |AB| times the signed perpendicular distance of point from the line, which
		// linePointDist divides back out. E.g. (0,0),(10,0),(4,3) gives 10*3 - 0*4 = 30, and 30 /
		// 10 = 3.
		int[] ac = new int[2];
		ab[0] = lineEnd.x -lineStart.x;
		ab[1] = lineEnd.y -lineStart.y;
		ac[0] = point.x -lineStart.x;
		ac[1] = point.y -lineStart.y;
		
		return ((ab[0] * ac[1]) - (ab[1] * ac[0]));
	}
	
	/**
	 * This function computes the z-component of the cross product
	 * of the vectors AB and AC.
	 * 
	 * interpreting results:
	 * ab cross ac > 0 c left of ab - counter clockwise
	 * ab cross ac = 0 c is on ab
	 * ab cross ac < 0 c is right of ab - clockwise
	 * 
	 * @param lineStart segment's start point
	 * @param lineEnd segment's end point
	 * @param point point to compute initial direction from ab to ac
	 * @return counter clockwise determinant of ab and ac (z-component)
	 */
	private static float cross(PointF lineStart, PointF lineEnd, PointF point) {
		// compute vectors AB and AC
		float[] ab = new float[2];
		float[] ac = new float[2];
		ab[0] = lineEnd.x -lineStart.x;
		ab[1] = lineEnd.y -lineStart.y;
		ac[0] = point.x -lineStart.x;
		ac[1] = point.y -lineStart.y;
		
		return ((ab[0] * ac[1]) - (ab[1] * ac[0])); 
	}
	
	public static float distance(Point point1, Point point2) {
		float dx = (point1.x-point2.x);
		float dy = (point1.y-point2.y);
		return (float) Math.sqrt((dx*dx)+(dy*dy));
	}
	
	public static float distance(PointF point1, PointF point2) {
		float dx = (point1.x-point2.x);
		float dy = (point1.y-point2.y);
		return (float) Math.sqrt((dx*dx)+(dy*dy));
	}
	
	public static float linePointDist(Point ls, Point le, Point p, boolean clampToSegment) {
		// Compute the distance from a point p to a line ls-le, where ls and le are segment endpoints.
		// dist = crossProduct(le-ls, p-ls) / lineLength(ls,le);
		
		if(distance(ls, le) == 0 && clampToSegment) { // line segment is a point 
			return distance(ls, p);
		}
		
		// When clamping to the segment, an endpoint is closest to p
		// if p lies beyond that endpoint.
		//   le
		//  /  \
		// /    \
		// ls   p
		if(clampToSegment && dot(ls, le, p) > 0) {
			return distance(le, p);
		}
		
		// Swapping the endpoints tests the other end: a positive value means p lies beyond ls.
		if(clampToSegment && dot(le, ls, p) > 0) {
			return distance(ls, p);
		}
		
		// The sign of the cross product tells which side p is on; abs() discards it.
		double dist = cross(ls, le, p) / distance(ls, le);
		
		return (float) Math.abs(dist);
		
	}
	
	public static float linePointDist(PointF ls, PointF le, PointF p, boolean clampToSegment) {
		// Compute the distance from a point p to a line ls-le, where ls and le are segment endpoints.
		// dist = crossProduct(le-ls, p-ls) / lineLength(ls,le);
		if(distance(ls, le) == 0 && clampToSegment) { 
			// line segment is a point
			return distance(ls, p);
		}
		
		// When clamping to the segment, an endpoint is closest to p
		// if p lies beyond that endpoint.
		//   le
		//  /  \
		// /    \
		// ls   p
		if(clampToSegment) {
			if(dot(ls, le, p) > 0) {
				return distance(le, p);
			}
		}
		
		if(clampToSegment) {
			if(dot(le, ls, p) > 0) {
				return distance(ls, p);
			}
		}
		
		double dist = cross(ls, le, p) / distance(ls, le);
		
		return (float) Math.abs(dist);
		
	}
	
	public static float rectPointDist(RectF rect, PointF point) {
		// Each edge is clamped, so the minimum is the distance to the rectangle's border, not to
		// its unbounded edge lines.
		float dist = Math.min(
				Math.min(
						Math.min(
								linePointDist(new PointF(rect.left,rect.top),new PointF(rect.right,rect.top),point,true), // top
								linePointDist(new PointF(rect.left,rect.top),new PointF(rect.left,rect.bottom),point,true)), // left
								linePointDist(new PointF(rect.left,rect.bottom),new PointF(rect.right,rect.bottom),point,true)), // bottom 
								linePointDist(new PointF(rect.right,rect.top),new PointF(rect.right,rect.bottom),point,true)); // right 
		
		// if inside the rect then negative distance
		if(rect.contains(point.x, point.y)) {
			dist *= -1;
		}
		
		return dist;
	}
	
	public static int rectPointDist(Rect rect, Point point) {
		// The cast truncates toward zero, so -2.7 becomes -2.
		return (int) rectPointDist(new RectF(rect), new PointF(point.x,point.y));
	}
	
	public static List<PointF> approximateEllipse(float cx, float cy, float a, float b, float angle, int points) {
		// ellipse center cx,cy
		// semi-major axis a
		// semi-minor axis b
		// axis rotation angle
		// points to generate (min=4, max=180)
		
		int i, a_i, n;
		double e_x, e_y, t_x, t_y, r_x, r_y, de;
		
		// A request of 0 or 1000 still gives a usable polygon.
		n = Math.min(180, Math.max(4, points));
		
		List<PointF> ellipse = new ArrayList<PointF>();
		
		// Integer division sets the step in degrees, so the point count can differ from n: n = 7
		// gives a step of 51 and 8 points; n = 100 gives a step of 3 and 120 points.
		a_i = 360 / n;
		
		// The rotation is applied as -angle, converted from degrees to radians.
		r_x = -angle / 180f * Math.PI;
		
		t_x = Math.sin(r_x);
		t_y = Math.cos(r_x);
		
		for(i= 0; i < 360; i+=a_i) {
			
			de = i / 180.0 * Math.PI;
			
			r_x = Math.sin(de);
			
			e_x = a * Math.cos(de);
			e_y = b * r_x;
			
			// Rotates the unrotated point (e_x, e_y) about the origin before it is shifted to the
			// centre.
			r_x = e_x * t_y - e_y * t_x;
			r_y = e_x * t_x + e_y * t_y;
			
			ellipse.add(new PointF((float) (cx + r_x), (float) (cy + r_y)));
			
		}
		
		return ellipse;
	}
	
	public static float angle(Point ls, Point pe) {
		// After conversion and negation the result is in degrees within [-180, 180). E.g. (0,0) to
		// (0,-10) gives 90, and (0,0) to (10,0) gives 0.
		return (float) (-(Math.atan2(pe.y - ls.y, pe.x - ls.x) * 180.0) / Math.PI);
	}
	
		
	
	public static boolean lineSegmentsIntersect( 
			Point point1, Point point2, // line segment 1
			Point point3, Point point4) { // line segment 2
		
		// == compares object identity, so equal coordinates in distinct Point objects are left to
		// the general test.
		if(point1 == point3 || point1 == point4 || point2 == point3 || point2 == point4) {
			return true;
		}
		
		// identify each point
		float A = point1.x;
		float B = point2.x;
		float C = point3.x;
		float D = point4.x;
		float E = point1.y;
		float F = point2.y;
		float G = point3.y;
		float H = point4.y;

		float u_a, u_b, denom, numera, numerb;

		denom = (H-G)*(B-A) - (D-C)*(F-E);
		numera = (D-C)*(E-G) - (H-G)*(A-C);
		numerb = (B-A)*(E-G) - (F-E)*(A-C);

		// parallel lines
		if(denom == 0) {

			// coincidental
			if(numera == 0 && numerb == 0) {
				// lines are coincidental 

				// check to see if the endpoints are on the linesegment
				if(linePointDist(point1, point2, point3, true) == 0 || linePointDist(point1, point2, point4, true) == 0
						|| linePointDist(point3, point4, point1, true) == 0 || linePointDist(point3, point4, point2, true) == 0)
					return true;
				else // no intersection
					return false;
			} else {
				// parallel lines, do not intersect
				return false;
			}


		}

		// parameter of the intersection point along the first segment
		u_a = numera / denom;

		// parameter of the intersection point along the second segment
		u_b = numerb / denom;

		if ((u_a > 0 && u_a < 1)&&(u_b > 0 && u_b < 1)) {
			return true;
		}
		else {
			// intersection does not occur on line segment
			return false;
		}

	}
	
	public static Point calculateLineSegmentIntersection(Point a, Point b, Point c, Point d) {
		// Overlapping collinear segments pass the test, but lineIntersect has no single point for
		// them, so null is returned there too.
		if(lineSegmentsIntersect(a,b,c,d)) {
			return lineIntersect(a,b,c,d);
		}
		
		return null;
	}
	
	
	public static Point lineIntersect( 
			Point point1, Point point2, // line segment 1
			Point point3, Point point4) { // line segment 2
		
		// Each line is written as A*x + B*y + C = 0 and the pair is solved by Cramer's rule. The
		// lines are unbounded, so the result can lie outside both segments.
		int A1 = point2.y - point1.y;
		int B1 = point1.x - point2.x;
		int C1 = point2.x * point1.y - point1.x * point2.y;
		int A2 = point4.y - point3.y;
		int B2 = point3.x - point4.x;
		int C2 = point4.x * point3.y - point3.x * point4.y;
		int denom = A1 * B2 - A2 * B1;
		if(denom == 0) {
			return null;
		}
		// Integer division truncates toward zero: 7/2 gives 3 and -7/2 gives -3.
		int intersectX = (B1 * C2 - B2 * C1) / denom;
		int intersectY = (A2 * C1 - A1 * C2) / denom;
		return new Point(intersectX, intersectY);
	}
	
	public static PointF lineIntersect( 
			PointF point1, PointF point2, // line segment 1
			PointF point3, PointF point4) { // line segment 2
		
		float A1 = point2.y - point1.y;
		float B1 = point1.x - point2.x;
		float C1 = point2.x * point1.y - point1.x * point2.y;
		float A2 = point4.y - point3.y;
		float B2 = point3.x - point4.x;
		float C2 = point4.x * point3.y - point3.x * point4.y;
		float denom = A1 * B2 - A2 * B1;
		if(denom == 0) {
			return null;
		}
		float intersectX = (B1 * C2 - B2 * C1) / denom;
		float intersectY = (A2 * C1 - A1 * C2) / denom;
		return new PointF(intersectX, intersectY);
	}
	
	public static int lineYInterceptAt(Point ls, Point le, int x) {
		// Evaluates the unbounded line through ls and le at x and rounds half up: (0,0),(4,2) at x
		// = 3 gives 1.5, so 2. A vertical line makes the slope infinite or NaN, which BigDecimal
		// rejects with NumberFormatException.
		return (int) MathUtil.round((le.y - ls.y) /(float) (le.x - ls.x) * ((float) x - (float) ls.x) + (float) ls.y, 0);
	}
	
	public static float lineYInterceptAt(PointF ls, PointF le, float x) {
		// The cast to int means this float version also returns a whole number.
		return (int) MathUtil.round((le.y - ls.y) /(le.x - ls.x) * (x - ls.x) + ls.y, 0);
	}
	
	// no-op
	public static void centerRectangle(Rect rect, Point absolutePointPosition) {
	}
	
	// no-op
	public static void centerRectangle(Rect rect, Rect centerRect) {
	}
	
	// Compute the Cohen-Sutherland bit code for a point (x, y) using the clip
	// rectangle bounded by topY, bottomY, leftX and rightX

	private static byte computeOutCode(double x, double y,double topY,double bottomY ,double leftX ,double rightX )
	{
	    // A point on an edge counts as inside, so a Rect's right and bottom edges are inclusive
	    // here.
	    byte code = 0;

	    if (y < topY)           // above the clip window
	        code |= 1;
	    if (y > bottomY)      // below the clip window
	        code |= 2;
	    if (x > rightX)       // to the right of clip window
	        code |= 4;
	    if (x < leftX)        // to the left of clip window
	        code |= 8;
	    return code;
	}
	
	public static boolean clipLineSegmentToRect(Point ls, Point le, Rect clipRect) {
		// Cohen-Sutherland line clipping
		
		// compute outcodes for P0, P1, and whatever point lies outside the clip rectangle
	    double x0 = ls.x;
	    double y0 = ls.y;
	    double x1 = le.x;
	    double y1 = le.y;
	    double topY = clipRect.top;
	    double bottomY = clipRect.bottom;
	    double leftX = clipRect.left;
	    double rightX = clipRect.right;
	    
	    byte outcode0 = computeOutCode(x0, y0,topY,bottomY,leftX,rightX);
	    byte outcode1 = computeOutCode(x1, y1,topY,bottomY,leftX,rightX);
	    byte outcodeOut;
	    boolean accept = false;

	    // Each pass moves one outside endpoint onto a clip edge line, clearing that bit.
	    while (true) {
	        if ((outcode0 | outcode1) == 0) {
	            // bitwise OR is 0: both points inside window; trivially accept and exit loop
	            accept = true;
	            break;
	        } else if ((outcode0 & outcode1) != 0) {
	            // bitwise AND is not 0: both points share an outside zone (LEFT, RIGHT, TOP,
	            // or BOTTOM), so both must be outside window; exit loop (accept is false)
	            break;
	        } else {
	            // failed both tests, so calculate the line segment to clip
	            // from an outside point to an intersection with clip edge
	        	double x = 0;
	        	double y = 0;

	            // At least one endpoint is outside the clip rectangle; pick it.
	            outcodeOut = outcode0 != 0 ? outcode0 : outcode1;

	            // Now find the intersection point;
	            // use formulas: slope = (y1 - y0) / (x1 - x0)
	            //               x = x0 + (1 / slope) * (ym - y0), where ym is ymin or ymax
	            //               y = y0 + slope * (xm - x0), where xm is xmin or xmax
	            if ((outcodeOut & 0x1) != 0) { // point is above the clip rectangle            	
	                // y1 - y0 cannot be zero here: only this endpoint is above, or the AND test
	                // would have exited. The same holds for the other three divisions.
	                x = x0 + (x1 - x0) * (topY - y0) / (y1 - y0);
	                y = clipRect.top;
	            } else if ((outcodeOut & 0x2) != 0){ // point is below the clip rectangle
	                x = x0 + (x1 - x0) * (bottomY - y0) / (y1 - y0);
	                y = clipRect.bottom;
	            } else if ((outcodeOut & 0x4) != 0) { // point is to the right of clip rectangle
	                y = y0 + (y1 - y0) * (rightX - x0) / (x1 - x0);
	                x = clipRect.right;
	            } else if ((outcodeOut & 0x8) != 0){ // point is to the left of clip rectangle
	                y = y0 + (y1 - y0) * (leftX - x0) / (x1 - x0);
	                x = clipRect.left;
	            }

	            // Now we move outside point to intersection point to clip
	            // and get ready for next pass.
	            if (outcodeOut == outcode0) {
	                x0 = x;
	                y0 = y;
	                outcode0 = computeOutCode(x0, y0,topY,bottomY,leftX,clipRect.right);
	            } else {
	                x1 = x;
	                y1 = y;
	                outcode1 = computeOutCode(x1, y1,topY,bottomY,leftX,clipRect.right);
	            }
	        }
	    }
	    
	    if (accept) {
	        // rounds away from zero
	        ls.set((int) MathUtil.RoundAwayFromZero(x0), (int) MathUtil.RoundAwayFromZero(y0));
	        le.set((int) MathUtil.RoundAwayFromZero(x1), (int) MathUtil.RoundAwayFromZero(y1));
	    } else {
	    	// On rejection both points are zeroed, so callers must check the return value.
	    	ls.set(0, 0);
	    	le.set(0, 0);
	    }
	    
	    return accept;

	}
	
	public static void centerRect(RectF rect, PointF pt) {
		float left = pt.x - (rect.width() / 2f);
		float top = pt.y - (rect.height() / 2f);
		// Arguments are evaluated before set() runs, so width() and height() still read the old
		// size.
		rect.set(left, top, left + rect.width(), top + rect.height());
	}
	
	public static void centerRect(Rect rect, int x, int y) {
		// Halving is done in float, then truncated: width 5 centred on x = 10 gives left 7 and
		// right 12.
		int left = (int) (x - (rect.width() / 2f));
		int top = (int) (y - (rect.height() / 2f));
		rect.set(left, top, left + rect.width(), top + rect.height());
	}
	
	public static void centerRect(RectF rect, float x, float y) {
		float left = x - (rect.width() / 2f);
		float top = y - (rect.height() / 2f);
		rect.set(left, top, left + rect.width(), top + rect.height());
	}
	
	public static void centerRect(RectF rect, RectF target) {
		centerRect(rect, target.centerX(), target.centerY());
	}
}
