/*
 * Immutable value type wrapping a nullable product id, which is read back through a() of its base
 * f_2.
 */
package event.model;

import O2.f_2;

public final class ProductData extends f_2 {
    public final Integer productId;

    public ProductData(final Integer productId) {
        this.productId = productId;
    }

    @Override
    public Integer a() {
        return this.productId;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        } else if (object instanceof f_2) {
            final f_2 productDataBase = (f_2)object;
            if (this.productId == null) {
                return productDataBase.a() == null;
            } else {
                return this.productId.equals(productDataBase.a());
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int n;
        if (this.productId == null) {
            n = 0;
        } else {
            n = this.productId.hashCode();
        }

        // A null id hashes as 0 ^ 1000003, the same as an id whose hashCode is 0, such as Integer
        // 0.
        return n ^ 1000003;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ProductData{productId=");
        sb.append(this.productId);
        sb.append("}");
        return sb.toString();
    }
}
