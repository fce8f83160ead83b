/*
 * Implements the administrative gRPC calls. Each handler computes a success flag and a message,
 * turns a caught exception into the message text, then sends a single Response and completes the
 * stream. Plan and user operations go through the TrafficPlanManager singleton, addPlan writes
 * directly through the Repository singleton, and shutdown closes the websocket server passed to
 * the constructor.
 */
package org.prineza.api;

import com.google.gson.Gson;

import io.grpc.stub.StreamObserver;

import java.sql.SQLException;
import java.util.List;

import org.prineza.ApiGrpc;
import org.prineza.ApiOuterClass.AddPlanRequest;
import org.prineza.ApiOuterClass.ChangePlanRequest;
import org.prineza.ApiOuterClass.DeletePlanRequest;
import org.prineza.ApiOuterClass.DeleteUserRequest;
import org.prineza.ApiOuterClass.GetOnlineUsersRequest;
import org.prineza.ApiOuterClass.GetPlansRequest;
import org.prineza.ApiOuterClass.Response;
import org.prineza.ApiOuterClass.ShutdownRequest;
import org.prineza.ApiOuterClass.ThreadCountRequest;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.classes.UserTrafficPlan;
import org.prineza.database.Repository;
import org.prineza.websocketServer.WebsocketServerNetty;

public class ApiService extends ApiGrpc.ApiImplBase {

    private final WebsocketServerNetty mWebsocketServerNetty;

    public ApiService(WebsocketServerNetty websocketServerNetty) {
        mWebsocketServerNetty = websocketServerNetty;
    }

    @Override
    public void shutdown(ShutdownRequest request, StreamObserver<Response> responseObserver) {
        // The server is closed before replying, so the reply arrives only after close returns. The
        // success flag is never set and stays at the protobuf default, false.
        mWebsocketServerNetty.close();
        Response response = Response.newBuilder().setMessage("server stopped").build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    @Override
    public void addPlan(AddPlanRequest request, StreamObserver<Response> responseObserver) {
        // On success the message stays empty and success requires the insert to report at least
        // one affected row. Only SQLException is caught here, so other exceptions leave this
        // method.
        boolean success = false;
        String message = "";
        try {
            // A new plan starts with 0 used traffic; the request supplies the monthly allowance,
            // period and expiry.
            UserTrafficPlan plan = new UserTrafficPlan(request.getId(), request.getUsername(), 0L, request.getTrafficPerMoth(),
                    request.getPeriod(), request.getExpireDate());
            Repository repository = Repository.getInstance();
            int count = repository.addUserTrafficPlan(plan);
            success = count > 0;
        } catch (SQLException e) {
            message = e.getMessage();
        }

        Response response = Response.newBuilder().setMessage(message).setSuccess(success).build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    @Override
    public void changePlan(ChangePlanRequest request, StreamObserver<Response> responseObserver) {
        boolean success = false;
        // The message starts as the success text and is replaced when the manager returns false or
        // throws.
        String message = "plan changed";
        try {
            TrafficPlanManager manager = TrafficPlanManager.getInstance();
            success = manager.changePlan(request.getUsername(), request.getIndex(), request.getPeriod(), request.getTrafficPerMoth(), request.getExpireDate());
            if (!success)
                message = "plan not changed";
        } catch (Exception e) {
            message = e.getMessage();
        }
        Response response = Response.newBuilder().setMessage(message).setSuccess(success).build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    @Override
    public void deletePlan(DeletePlanRequest request, StreamObserver<Response> responseObserver) {
        boolean success = false;
        String message = "plan deleted";
        try {
            TrafficPlanManager manager = TrafficPlanManager.getInstance();
            // A plan is addressed by username plus its index within that user's plans.
            success = manager.deletePlan(request.getUsername(), request.getIndex());
            if (!success)
                message = "plan not deleted";
        } catch (Exception e) {
            message = e.getMessage();
        }
        Response response = Response.newBuilder().setMessage(message).setSuccess(success).build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    @Override
    public void deleteUser(DeleteUserRequest request, StreamObserver<Response> responseObserver) {
        boolean success = false;
        String message = "user deleted";
        try {
            TrafficPlanManager manager = TrafficPlanManager.getInstance();
            success = manager.deleteUser(request.getUsername());
            if (!success)
                message = "user not deleted";
        } catch (Exception e) {
            message = e.getMessage();
        }
        Response response = Response.newBuilder().setMessage(message).setSuccess(success).build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    @Override
    public void getThreadCont(ThreadCountRequest request, StreamObserver<Response> responseObserver) {
        // Thread.activeCount is an estimate of live threads in the caller's thread group, e.g. the
        // reply "Thread count = 12".
        int threadCount = Thread.activeCount();
        Response response = Response.newBuilder().setMessage("Thread count = " + threadCount).setSuccess(true).build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    @Override
    public void getOnlineUsers(GetOnlineUsersRequest request, StreamObserver<Response> responseObserver) {
        boolean success=false;
        String message="[]";

        try{
            TrafficPlanManager manager=TrafficPlanManager.getInstance();
            List<String> onlines=manager.onlineUsers(request.getUsername());
            StringBuilder b=new StringBuilder();
            for (String s:onlines){
                b.append(s).append(System.lineSeparator());
            }
            // Names are joined with the platform line separator, and trim drops the trailing one:
            // two users give "a\nb" on Unix, and an empty list gives an empty message.
            message=b.toString().trim();

            success=true;
        }catch (Exception e){
            message=e.getMessage();
        }

        responseObserver.onNext(Response.newBuilder().setSuccess(success).setMessage(message).build());
        responseObserver.onCompleted();
    }

    @Override
    public void getPlans(GetPlansRequest request, StreamObserver<Response> responseObserver) {
        boolean success=false;
        String message="[]";
        try {
            TrafficPlanManager manager=TrafficPlanManager.getInstance();
            // retrieveArchive is passed through to decide whether archived plans are included.
            List<UserTrafficPlan> all = manager.getAllPlans(request.getUsername(), request.getRetrieveArchive());

            success=true;
            // A null list still counts as success and keeps the "[]" message; otherwise Gson
            // writes the plans as a JSON array.
            if (all != null) {
                message=new Gson().toJson(all);
            }
        }catch (Exception e){
            message=e.getMessage();
        }
        Response response = Response.newBuilder().setMessage(message).setSuccess(success).build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }
}
