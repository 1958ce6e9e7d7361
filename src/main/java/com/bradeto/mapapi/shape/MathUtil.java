/*
 * Tests whether a point lies inside a path given as MPath instruction records, using even-odd ray
 * casting. pathHit walks the segments, tracks the current point and the sub-path start, and counts
 * how many times each segment crosses the vertical ray from the test point toward larger y. Curve
 * crossings come from solving x(t) equal to the test x with the quadratic and cubic root helpers,
 * then checking the curve's y at each root.
 */
package com.bradeto.mapapi.shape;

import java.util.List;

public class MathUtil {

    /**
     * An odd crossing count means inside. Example: the closed square (0,0),(10,0),(10,10),(0,10)
     * tested at (5,5). The bottom edge meets x=5 at y=0, which is not above 5, and both vertical
     * edges add nothing. The top edge meets at y=10 > 5, so the total is 1 and the point is a hit.
     */
    public static boolean pathHit(List<float[]> instr, float x, float y) {

        int hitCount = 0;
        float startx = 0, starty = 0;           // initial start point for autoclose
        boolean start = false;
        float p0x = 0, p0y = 0;
        for (float[] instruction : instr) {
            int cmd = (int) instruction[0];

            switch (cmd) {
                case MPath.MOVE_TO:

                    // the open sub-path closes from its last point before the new one starts
                    if (start) {
                        // No closing edge is needed when the sub-path already ends at its start.
                        if (p0x != startx || p0y != starty) {
                            hitCount += intersectLine(p0x, p0y, startx, starty, x, y);
                        }
                    }
                    p0x = instruction[1];
                    p0y = instruction[2];
                    startx = p0x;
                    starty = p0y;
                    start = true;
                    break;

                case MPath.LINE_TO:
                    hitCount += intersectLine(p0x, p0y, instruction[1], instruction[2], x, y);
                    p0x = instruction[1];
                    p0y = instruction[2];
                    break;

                case MPath.QUAD_TO:
                    hitCount += intersectQuad(p0x, p0y, instruction[1], instruction[2],
                            instruction[3], instruction[4], x, y);
                    p0x = instruction[3];
                    p0y = instruction[4];
                    break;

                case MPath.CUBE_TO:
                    hitCount += intersectCube(p0x, p0y, instruction[1], instruction[2],
                            instruction[3], instruction[4], instruction[5], instruction[6], x, y);
                    p0x = instruction[5];
                    p0y = instruction[6];
                    break;

                case MPath.CLOSE:
                    if (start) {
                        if (p0x != startx || p0y != starty) {
                            hitCount += intersectLine(p0x, p0y, startx, starty, x, y);
                        }
                    }
                    // After a close, the current point returns to the sub-path start, so a
                    // following draw command begins there.
                    p0x = startx;
                    p0y = starty;
                    break;

            }

        }
        // the last sub-path closes too
        if (start && (p0x != startx || p0y != starty)) {
            hitCount += intersectLine(p0x, p0y, startx, starty, x, y);
        }

        return (hitCount & 1) != 0;

    }

    /**
     * Solves a*t + b = 0 and returns no root when a is 0, even if b is 0 too.
     */
    private static int linearRoots(float a, float b, float[] r) {
        int n = 0;
        if (a != 0) {
            r[n++] = -b / a;
        }
        return n;
    }

    private static int quadraticRoots(float a, float b, float c, float[] r) {

        // A zero leading coefficient drops to the linear case, so a curve whose x is straight in t
        // still gets its root.
        if (a == 0) {
            return linearRoots(b, c, r);
        }
        float d = b * b - 4 * a * c;

        if (d < 0) {
            return 0;
        }

        // a is non-zero
        float temp1 = -b/(2*a);
        float temp2 = (float) Math.sqrt(d) / (2*a);
        r[0] = temp1 + temp2;
        // When d is 0, both entries hold the same root, so a tangent touch counts twice and leaves
        // the parity unchanged.
        r[1] = temp1 - temp2;

        return 2;

    }

    private static int cubicRoots(float a, float b, float c, float d, final float[] r) {

        int n = 0;
        float p, q, D;
        float z, p3;

        if( a != 0 )
        {
            // normalize so the leading coefficient is one
            b = b / a;
            c = c / a;
            d = d / a;
            z = b / 3;
            p3 = 1f / 3f;
            // q and p are the depressed cubic's constant and linear coefficients scaled by 27 and
            // -3. D is then 2916 times the usual discriminant q'^2/4 + p'^3/27 and keeps its sign:
            // positive gives one real root, zero gives repeated roots, and negative gives three
            // distinct ones.
            q = 2*b*b*b - 9*b*c + 27*d;
            p = b*b - 3*c;
            D = q*q - 4*p*p*p;

            if( D > 0.0f ){
                n = caseOne(z, p3, q, D, r);
            }
            else if( D == 0.0f ){
                n = caseTwo(z, p3, q, r);
            }
            else{
                n = caseThree(z, p3, q, D, r);
            }
        }
        else{
            // With no cubic term, the equation is solved as a quadratic, which may in turn drop to
            // linear.
            n = quadraticRoots(b, c, d, r);
        }

        return n;
    }

    // one real root
    private static int caseOne(float z, float p3, float q, float D, float[] r ) {

        float A, B;
        float u, v;
        float sqrtD = (float) Math.sqrt(D);

        u = ( q + sqrtD ) * 0.5f;
        v = ( q - sqrtD ) * 0.5f;
        A = cubeRoot(u);
        B = cubeRoot(v);

        // This is Cardano's formula: with the scaling above, the depressed root is -(A + B)/3, and
        // subtracting z = b/3 undoes the shift t = s - b/3.
        r[0] = -z - p3 * A - p3 * B;
        return 1;
    }

    // repeated real roots
    private static int caseTwo(float z, float p3, float q, float r[]) {

        float cr = cubeRoot(0.5f*q);

        // Here D is 0, so caseOne's u and v would both equal q/2. One root is -z - 2cr/3, and the
        // other, -z + cr/3, is a double root written twice.
        r[0] = -z - 2 * p3 * cr;
        float b = -z + p3 * cr;
        r[1] = b;
        r[2] = b;

        return 3;
    }

    // three distinct real roots
    private static int caseThree(float z, float p3, float q, float D, float r[]) {

        float theta, mag, magCbrt;
        float sqrtNegD = (float) Math.sqrt(-D);

        // With D negative, u = (q + i*sqrt(-D))/2 is complex; theta is its angle and mag its
        // modulus. The three real roots come from the cube roots of u at angles theta/3 and
        // theta/3 plus or minus 2pi/3.
        theta = (float) Math.atan2(sqrtNegD, q);
        mag = 0.5f * (float) Math.sqrt(q*q - D);
        float angle0 = theta / 3f;
        float angle1 = angle0 + 2.0943952f;     // 2*pi/3
        float angle2 = angle0 - 2.0943952f;
        magCbrt = cubeRoot(mag);
        r[0] = -z - 2 * p3 * magCbrt * (float) Math.cos(angle0);
        r[1] = -z - 2 * p3 * magCbrt * (float) Math.cos(angle1);
        r[2] = -z - 2 * p3 * magCbrt * (float) Math.cos(angle2);

        return 3;

    }


    private static float cubeRoot(float x)
    {  if (x != 0) {
            if (x > 0) {
                // Math.log needs a positive argument, so a negative input is handled through its
                // absolute value and the sign is put back.
                return (float) Math.exp(Math.log(x) / 3);
            } else {
                return -(float) Math.exp(Math.log(-x) / 3);
            }
        } else {
            return 0;
        }
    }


    // returns whether there is valid intersection
    private static int intersectLine(float x0, float y0,
            float cx0, float cy0, float x, float y) {

        int hit = 0;

        // A segment with no x extent cannot cross the vertical ray at a single point, so it is
        // skipped.
        if (x0 != cx0) {
            // parameter along line
            float t = (x-x0)/(cx0-x0);
            // The half-open range counts a shared vertex only for the segment that starts there.
            // Example: the segment (0,0) to (10,10) tested at (5,2) gives t = 0.5 and yi = 5 > 2,
            // so one crossing.
            if (t >= 0 && t < 1) {

                // y of the segment at the test x
                float yi = (cy0 - y0) * t + y0;

                if (yi > y) {
                    hit += 1;
                }
            }
        }

        return hit;

    }

    // degree 2 parametric curve for x,y = (1-t)^2 * x0 + 2*(1-t)*t*cx0 + t^2*cx1; y same
    // so R(t) = (x0 - 2cx0 + cx1) * t^2 + (2cx0 - 2x0) * t + (x0-x)

    private static int intersectQuad(float x0, float y0,
            float cx0, float cy0, float cx1, float cy1, float x, float y) {

        float[] r = new float[2];
        int hitCount = 0;

        int count = quadraticRoots(cx1 - 2*cx0 + x0, 2*cx0 - 2*x0, x0 - x, r);
        for (int i = 0; i < count; i++) {
            float t = r[i];
            // Roots outside [0, 1) lie off this segment, or at its end point, which the next
            // segment counts.
            if (t >= 0 && t < 1) {
                // check y intercept
                float yi = (cy1 - 2*cy0 + y0) * t * t + 2 * (cy0 - y0) * t + y0;
                if (yi > y) {
                    hitCount += 1;
                }

            }
        }
        return hitCount;

    }

    // rearrange to give d*t^3 + c*t^2 + b*t + a = 0
    // a = x0 - x
    // b = 3cx0 - 3x0
    // c = 3 * (cx1 - 2cx0 + x0)
    // d = -x0 + 3cx0 - 3cx1 + cx2
    private static int intersectCube(float x0, float y0, float cx0, float cy0,
            float cx1, float cy1, float cx2, float cy2, float x, float y) {

        float[] r = new float[3];       // max roots <= degree
        int hitCount = 0;

        // Arguments go from the t^3 coefficient down to the constant, the reverse of the letter
        // order in the comment above.
        int count = cubicRoots(cx2 - 3*cx1 + 3*cx0 - x0,
                3 * (cx1 - 2 * cx0 + x0),
                3 * (cx0 - x0), x0 - x, r);

        for (int i = 0; i < count; i++) {
            float t = r[i];
            if (t >= 0 && t < 1) {
                // check y intercept
                float yi = (cy2 - 3*cy1 + 3*cy0 - y0) * t * t * t +
                        3 * (cy1 - 2 * cy0 + y0) * t * t +
                        3 * (cy0 - y0) * t + y0;
                if (yi > y) {
                    hitCount += 1;
                }

            }
        }
        return hitCount;

    }

}
