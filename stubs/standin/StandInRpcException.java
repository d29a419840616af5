/*
 * STAND-IN, not part of the SDK: the failure an RPC consumer proxy throws when the remote key service can't be
 * reached. The SDK recognises remote failures by a class name ending in "RpcException".
 */
package standin;

public class StandInRpcException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StandInRpcException(String message) {
        super(message);
    }
}
