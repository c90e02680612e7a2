package com.ixvoro.livescanner;

/**
 * Klasse kapselt einen dreidimensionalen Punkt/Vektor und stellt alle wichtigen Operationen zur Verfuegung.
 */
public class LSVec3 {

    //==========================================================================================================
    //PROPERTIES
    //==========================================================================================================

    /**
     * X-component of the 3-dimensional vector
     */
    public float x;
    /**
     * Y-component of the 3-dimensional vector
     */
    public float y;
    /**
     * Z-component of the 3-dimensional vector
     */
    public float z;

    //##########################################################################################################
    //CONSTRUCTORS
    //##########################################################################################################

    /**
     * Constructor
     * Initializes the vector to zeros
     */
    public LSVec3() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
    }

    /**
     * Constructor
     * Assigns the passed values to the internal variables.
     *
     * @param x x-component
     * @param y y-component
     * @param z z-component
     */
    public LSVec3(float x, float y, float z) {
        assign(x, y, z);
    }

    /**
     * Constructor
     *
     * @param v2D a 2-dimensional vector, the z-component is set to 0
     */
    public LSVec3(LSVec2 v2D) {
        // Setting z to 0 treats the 2D value as a direction, so a 3x3 matrix's third column has no
        // effect on it; getvec3ByVec2 sets 1 instead.
        this.x = v2D.x;
        this.y = v2D.y;
        this.z = 0.0f;
    }

//  Copy Constructor

    /**
     * Copying constructor
     *
     * @param src source to be copied
     */
    public LSVec3(LSVec3 src) {
        this.x = src.x;
        this.y = src.y;
        this.z = src.z;
    }


    //==========================================================================================================
    //STATIC METHODS
    //==========================================================================================================

    /**
     * Calculates the cross product between two vectors.
     *
     * @param v1 first 3-dimensional vector
     * @param v2 second 3-dimensional vector
     * @return the cross product of the two vectors
     */
    public static LSVec3 crossProduct(LSVec3 v1, LSVec3 v2) {
        // Right-handed: (1,0,0) x (0,1,0) = (0,0,1). The result is perpendicular to both inputs,
        // and its length equals the area of their parallelogram.
        return new LSVec3(
                v1.y * v2.z - v1.z * v2.y,
                v1.z * v2.x - v1.x * v2.z,
                v1.x * v2.y - v1.y * v2.x
        );
    }

    /**
     * Calculates the dot product between two vectors.
     *
     * @param v1 first 3-dimensional vector
     * @param v2 second 3-dimensional vector
     * @return the dot product of the two vectors
     */
    public static float dotProduct(LSVec3 v1, LSVec3 v2) {
        // Zero for perpendicular vectors; for v1 = v2 it equals getNorm() squared.
        return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
    }

    /**
     * Calculates the product of a 3-dimensional vector and a matrix.
     *
     * @param m 3x3 Matrix
     * @param v 3-dimensional vector
     * @return product M*v
     */
    public static LSVec3 getMat3Vec3Product(LSMat3 m, LSVec3 v) {
        // Each component is one row of m dotted with v. With a third component of 1, the last
        // column acts as a translation.
        return new LSVec3(
                m.m11 * v.x + m.m12 * v.y + m.m13 * v.z,
                m.m21 * v.x + m.m22 * v.y + m.m23 * v.z,
                m.m31 * v.x + m.m32 * v.y + m.m33 * v.z
        );
    }

    /**
     * Converts a 2D vector into a three-dimensional vector in homogeneous coordinates.
     *
     * @param v a two-dimensional vector
     * @return the values vx and vy are transferred to the new vector (x, y, 1)
     */
    public static LSVec3 getvec3ByVec2(LSVec2 v) {
        // Setting z to 1 makes this a point that a 3x3 matrix's third column translates;
        // getvec2ByVec3Hom divides by z to reverse it.
        return new LSVec3(v.x, v.y, 1);
    }

    //==========================================================================================================
    //MODIFIER
    //==========================================================================================================

    /**
     * Assigns components to the vector elements.
     *
     * @param x first component
     * @param y second component
     * @param z third component
     */
    public void assign(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    //==========================================================================================================
    //GETTER
    //==========================================================================================================

    /**
     * Determines the Euclidean norm of this vector.
     *
     * @return vector's length, the L2-norm: sqrt(x^2+y^2+z^2)
     */
    public float getNorm() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

}
