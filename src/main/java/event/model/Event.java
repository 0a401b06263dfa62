/*
 * Immutable value type holding an event's code, payload, priority and optional product data,
 * exposed through the accessors a() to d() of its base d_2. Equality and hashing go through those
 * accessors, so an Event compares equal to any d_2 with matching values. Both treat a null code or
 * productData as a value in its own right.
 */
package event.model;

import O2.d_2;
import O2.e_2;
import O2.f_2;

public final class Event extends d_2 {
    public final Integer code;
    public final Object payload;
    public final e_2 priority;
    public final f_2 productData;

    /**
     * code and productData may be null, but a null payload or priority throws NullPointerException
     * with a message naming that field.
     */
    public Event(final Integer code, final Object payload, final e_2 priority, final f_2 productData) {
        this.code = code;
        if (payload == null) {
            throw new NullPointerException("Null payload");
        } else {
            this.payload = payload;
            if (priority == null) {
                throw new NullPointerException("Null priority");
            } else {
                this.priority = priority;
                this.productData = productData;
            }
        }
    }

    @Override
    public Integer a() {
        return this.code;
    }

    @Override
    public Object b() {
        return this.payload;
    }

    @Override
    public e_2 c() {
        return this.priority;
    }

    @Override
    public f_2 d() {
        return this.productData;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        } else if (object instanceof d_2) {
            final d_2 event = (d_2)object;
            // The code check is null-safe, while payload and priority use plain equals because the
            // constructor guarantees they are non-null.
            if ((this.code == null ? event.a() == null : this.code.equals(event.a())) && this.payload.equals(event.b()) && this.priority.equals(event.c())) {
                // Two null productData values count as equal, but one null and one non-null do
                // not.
                if (this.productData == null) {
                    if (event.d() == null) {
                        return true;
                    }
                } else if (this.productData.equals(event.d())) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        final int n = this.code == null ? 0 : this.code.hashCode();
        int n2 = this.payload.hashCode();
        final int hashCode = this.priority.hashCode();
        int hashCode2;
        if (this.productData == null) {
            hashCode2 = 0;
        } else {
            hashCode2 = this.productData.hashCode();
        }

        // Fields fold in order by multiplying by 1000003 and XOR-ing, so swapping two fields'
        // values changes the hash, and a null code or productData contributes 0. Overflow wraps as
        // usual for int.
        return (((n ^ 1000003) * 1000003 ^ n2) * 1000003 ^ hashCode) * 1000003 ^ hashCode2;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Event{code=");
        sb.append(this.code);
        sb.append(", payload=");
        sb.append(this.payload);
        sb.append(", priority=");
        sb.append(this.priority);
        sb.append(", productData=");
        sb.append(this.productData);
        sb.append("}");
        return sb.toString();
    }
}
