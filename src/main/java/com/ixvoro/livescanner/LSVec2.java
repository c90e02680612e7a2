package com.ixvoro.livescanner;

/**
 * Klasse kapselt einen zweidimensionalen Punkt/Vektor und stellt alle wichtigen
 * Operationen zur Verfuegung.
 */
public class LSVec2 {

    //==========================================================================================================
    //PROPERTIES
    //==========================================================================================================

    public float x; //!< x-component of the two-dimensional vector
    public float y; //!< y-component of the two-dimensional vector

    //##########################################################################################################
    //CONSTRUCTORS
    //##########################################################################################################

    /** Constructor
     * Initializes the object to zeros
     */
    public LSVec2() {
        this.x = 0.0f;
        this.y = 0.0f;
    }

    /** Constructor
     * Assigns the passed values to the internal variables.
     * @param x x-component
     * @param y y-component
     */
    public LSVec2(float x, float y) {
        assign(x, y);
    }

    //Copy constructor
    /**
     * Copying constructor
     * @param src source to be copied
     */
    public LSVec2(LSVec2 src) {this(src.x, src.y);}

    //==========================================================================================================
    //STATIC METHODS
    //==========================================================================================================

    /**
     * Creates a new vector as a convex combination of the given vectors: phase*v1 + (1-phase)*v2.
     * @param v1 input point
     * @param v2 input point
     * @param phase weight of v1
     * @return a new vector which lays on connecting line between the two points
     */
    public static LSVec2 getConvexCombination(LSVec2 v1, LSVec2 v2, float phase) {
        // Phase 1 returns v1, phase 0 returns v2, and 0.25 lies a quarter of the way from v2 to
        // v1.
        float alpha = 1.0f - phase;
        return new LSVec2(
                phase * v1.x + alpha * v2.x,
                phase * v1.y + alpha * v2.y
        );
    }

    /**
     * Calculates the difference between two vectors.
     * @param v1 first vector
     * @param v2 second vector
     * @return a new vector, which points from v2 to v1
     */
    public static LSVec2 getDiff(LSVec2 v1, LSVec2 v2) {
        return new LSVec2(v1.x - v2.x, v1.y - v2.y);
    }

    /**
     * Calculates the distance between two points.
     * @param v1 first point
     * @param v2 second point
     * @return distance in the same unit as the values
     */
    public static float getDist(LSVec2 v1, LSVec2 v2) {
        LSVec2 vDiff = getDiff(v1, v2);
        return vDiff.getNorm();
    }

    /**
     * Scales winSize to the width of maxBounds and, if it is then higher than maxBounds,
     * to the height of maxBounds, keeping its aspect ratio.
     * @param winSize desired dimension
     * @param maxBounds viewport dimensions in which scaling based on aspect ratio takes place
     * @return the dimension of the rescaled rectangle
     */
    public static LSVec2 getLetterboxedTargetSize(LSVec2 winSize, LSVec2 maxBounds) {
        // Works on a copy, so winSize is unchanged. For example, (4, 3) in bounds (1920, 1080)
        // first scales to (1920, 1440), then by 1080/1440 to (1440, 1080). The result fits inside
        // maxBounds and touches at least one side.
        LSVec2 letterboxed = new LSVec2(winSize);

        letterboxed.multWithScalar(maxBounds.x / letterboxed.x);

        if(letterboxed.y > maxBounds.y) {
            letterboxed.multWithScalar(maxBounds.y / letterboxed.y);
        }
        return letterboxed;
    }

    /**
     * Multiplies a 2x2 matrix with a vector. M*v
     * @param m the matrix
     * @param v the vector
     * @return a new vector, the matrix-vector product
     */
    public static LSVec2 getMat2TimesVec(LSMat2 m, LSVec2 v) {
        // Same product as getMat2Vec2Product.
        return new LSVec2(
                m.m11 * v.x + m.m12 * v.y,
                m.m21 * v.x + m.m22 * v.y
        );
    }

    /**
     * Multiplies a 2x2 matrix with a 2x1 vec.
     * @param M the 2x2 Matrix
     * @param v the 2x1 vec.
     * @return the matrix-vector product
     */
    public static LSVec2 getMat2Vec2Product(LSMat2 M, LSVec2 v) {
        return new LSVec2(
                M.m11 * v.x + M.m12 * v.y,
                M.m21 * v.x + M.m22 * v.y
        );
    }

    /**
     * Multiplies a 3x3 matrix with a 2x1 vector, treated as (x, y, 1). M*v
     * @param M the 3x3 matrix
     * @param v the 2x1 vector
     * @return the first two components of the matrix-vector product
     */
    public static LSVec2 getMat3Vec2Product(LSMat3 M, LSVec2 v) {
        return new LSVec2(
                M.m11 * v.x + M.m12 * v.y + M.m13,
                M.m21 * v.x + M.m22 * v.y + M.m23
        );
    }

    /**
     * Returns the sum of the two given vectors.
     * @param v1 first vector
     * @param v2 second vector
     * @return the sum
     */
    public static LSVec2 getSum(LSVec2 v1, LSVec2 v2) {
        return new LSVec2(v1.x + v2.x, v1.y + v2.y);
    }

    /**
     * Calculates the solution of the matrix equation: M*x = v.
     * @param M the matrix
     * @param v right side of the equation
     * @return x, the solution of the equation
     */
    public static LSVec2 getVecLoesung(LSMat2 M, LSVec2 v) {
        // Solves with the adjugate divided by the determinant. A diagonal of 2 and 4 with v = (2,
        // 4) gives (1, 1). A zero determinant yields infinite or NaN components.
        float det = M.m11 * M.m22 - M.m21 * M.m12;
        LSMat2 invM = new LSMat2(M.m22, -M.m12, -M.m21, M.m11);
        LSVec2 erg = getMat2TimesVec(invM, v);
        erg.multWithScalar(1 / det);
        return erg;
    }

    /**
     * Converts a vector given in homogeneous coordinates back into its two-dimensional
     * representation: (xh, yh, s) => (xh/s, yh/s).
     * @param v vector to be converted
     * @return the two-dimensional vector
     */
    public static LSVec2 getvec2ByVec3Hom(LSVec3 v) {
        // A z of 0 yields infinite or NaN components.
        return new LSVec2(v.x / v.z, v.y / v.z);
    }

    /**
     * Compute the area of a triangle defined by the points p1, p2 and p3
     * The computation is made by Heron's formula.
     * @param p1 first point of the triangle
     * @param p2 second point of the triangle
     * @param p3 third point of the triangle
     * @return the area of the triangle
     */
    public static float triangleArea(LSVec2 p1, LSVec2 p2, LSVec2 p3) {
        // Heron with half perimeter s: a 3-4-5 triangle gives s = 6 and area sqrt(6*3*2*1) = 6.
        float a = getDist(p1, p2);
        float b = getDist(p1, p3);
        float c = getDist(p3, p2);

        float s = (a + b + c) / 2.0f;

        return (float) Math.sqrt(s * (s - a) * (s - b) * (s - c));
    }

    /**
     * Compute the signed area of a triangle defined by the vertices p1, p2 and p3
     * The sign of the area depends on the orientation of the vertices.
     * @param p1 first point of the triangle
     * @param p2 second point of the triangle
     * @param p3 third point of the triangle
     * @return the signed area of the triangle
     */
    public static float triangleAreaSigned(LSVec2 p1, LSVec2 p2, LSVec2 p3) {

        // Both edges start at p2, and with z = 0 only the cross product's z survives. p2=(0,0),
        // p1=(1,0), p3=(0,1) gives +0.5; swapping p1 and p3 gives -0.5.
        LSVec2 v1 = getDiff(p1, p2);
        LSVec2 v2 = getDiff(p3, p2);

        LSVec3 v13d = new LSVec3(v1.x, v1.y, 0);
        LSVec3 v23d = new LSVec3(v2.x, v2.y, 0);

        LSVec3 cP = LSVec3.crossProduct(v13d, v23d);

        return cP.z / 2;
    }

    //==========================================================================================================
    //MODIFIER
    //==========================================================================================================

    /**
     * Adds the given vector to this vector.
     * @param v vector to be added
     */
    public void add(LSVec2 v) {x += v.x; y += v.y;}

    /**
     * Assigns components to the vector elements.
     * @param x first component
     * @param y second component
     */
    public void assign(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Multiply this vector with a 3x3 matrix to form an affine transform.
     * Performs an affine transform of the vector using the matrix and assigns the result to this vector.
     * @param m transform matrix
     */
    public void assignAffineMat3TimesSelf(LSMat3 m) {
        // Only the first two rows of m are used. The temporary is needed because both results read
        // the old x and y.
        LSVec2 transVec = new LSVec2(
                m.m11 * x + m.m12 * y + m.m13, m.m21 * x + m.m22 * y + m.m23
        );
        x = transVec.x;
        y = transVec.y;
    }

    /**
     * Multiply this vector with a 3x3 matrix to form a homogeneous transform.
     * Performs a homogeneous transform of the vector using the matrix and assigns the result to this vector.
     * @param m transform matrix
     */
    public void assignHomMat3TimesSelf(LSMat3 m) {
        // Divides by s, the third row applied to (x, y, 1); s = 0 yields infinite or NaN
        // components.
        LSVec2 transVec = new LSVec2(m.m11 * x + m.m12 * y + m.m13, m.m21 * x + m.m22 * y + m.m23);
        float s = m.m31 * x + m.m32 * y + m.m33;
        x = transVec.x / s;
        y = transVec.y / s;
    }

    //==========================================================================================================
    //OBJECT OVERLOADER
    //==========================================================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        LSVec2 lsVec2 = (LSVec2) o;

        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f.
        if(Float.compare(lsVec2.x, x) != 0) return false;
        return Float.compare(lsVec2.y, y) == 0;

    }

    //==========================================================================================================
    //GETTER
    //==========================================================================================================

    /**
     * Determines the Euclidean norm of this vector.
     * @return vector's length, the L2-norm: sqrt(x^2+y^2)
     */
    public float getNorm() {
        return (float) Math.sqrt(this.x * this.x + this.y * this.y);
    }

    /**
     * Generates a vector perpendicular to this one.
     * @return a new vector, this vector rotated by 90 degrees: (-y, x)
     */
    public LSVec2 getVecPerp() {
        // Rotates counter-clockwise when y points up, e.g. (1, 0) becomes (0, 1).
        return new LSVec2(
                -this.y,
                this.x
        );
    }

    /**
     * Multiplies this vector with a scalar and returns the result as a new vector.
     * @param s Scalar to be multiplied
     * @return a new vector containing the scaled components
     */
    public LSVec2 getVecTimes(float s) {
        return new LSVec2(s * x, s * y);
    }

    //==========================================================================================================
    //HASHER
    //==========================================================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // 0.0f and -0.0f both hash to 0 while equals tells them apart, which the hashCode contract
        // allows. The fields are public, so changing a vector used as a hash key makes it
        // unfindable.
        int result = (x != 0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != 0.0f ? Float.floatToIntBits(y) : 0);
        return result;
    }

    //==========================================================================================================
    //MODIFIER
    //==========================================================================================================

    /**
     * Multiplies this vector with a scalar and changes the current vector.
     * @param s Scalar to be multiplied
     */
    public void multWithScalar(float s) {
        x = s * x;
        y = s * y;
    }

    /**
     * Normalizes the vector.
     */
    public void normalize() {
        // A zero vector becomes (NaN, NaN), since 1/0 is infinity and 0 times infinity is NaN.
        multWithScalar(1 / this.getNorm());
    }

    /**
     * Rounding process of the vector elements.
     * Performs a rounding operation of the values x and y of this vector.
     */
    public void round() {
        // Math.round rounds halves up, e.g. -2.5 becomes -2 and 2.5 becomes 3.
        x = Math.round(x);
        y = Math.round(y);
    }

    /**
     * Subtracts the given vector from this vector.
     * @param v given vector
     */
    public void sub(LSVec2 v) {
        x -= v.x;
        y -= v.y;
    }

    /**
     * Notational formatting of a vector.
     * @return a string of the form "LSVec2{x=m, y=n}"
     */
    @Override
    public String toString() {
        return "LSVec2{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }

}
