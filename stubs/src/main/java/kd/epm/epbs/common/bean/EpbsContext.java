// Stand-in for the planning base platform's request context: the data of the request.
package kd.epm.epbs.common.bean;

public class EpbsContext<T> {
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
