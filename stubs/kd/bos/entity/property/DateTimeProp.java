// Stand-in for the host platform: a date field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name) {
        super(name, "date");
    }
}
