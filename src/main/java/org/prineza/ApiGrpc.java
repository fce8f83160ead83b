/*
 * Describes the remote service prineza.piper.Api and supplies both the client and the server side
 * of it. It has eight methods, and each takes one request message and returns one
 * ApiOuterClass.Response. Method descriptors are built once, on first use, and then cached; each
 * holds a method's full name and its protobuf marshallers. The three stub kinds pass these
 * descriptors to a Channel to make asynchronous, blocking or future-based calls. On the server,
 * bindService pairs each descriptor with a MethodHandlers instance whose numeric id routes the
 * decoded request to the matching AsyncService method.
 */
package org.prineza;

import static io.grpc.MethodDescriptor.generateFullMethodName;

@io.grpc.stub.annotations.GrpcGenerated
public final class ApiGrpc {

  /**
   * The private constructor means this class is never instantiated; every member is static or a
   * nested type.
   */
  private ApiGrpc() {}

  /**
   * Every full method name is this prefix, a slash and the method name, for example
   * "prineza.piper.Api/Shutdown". Client and server must agree on it exactly, or calls fail to
   * find their handler.
   */
  public static final java.lang.String SERVICE_NAME = "prineza.piper.Api";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<ApiOuterClass.ShutdownRequest,
      ApiOuterClass.Response> getShutdownMethod;

  /**
   * The annotation repeats the full name, the message types and the call type so they can be read
   * by reflection without running the getter. It must stay in step with the builder below.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Shutdown",
      requestType = ApiOuterClass.ShutdownRequest.class,
      responseType = ApiOuterClass.Response.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiOuterClass.ShutdownRequest,
      ApiOuterClass.Response> getShutdownMethod() {
    // The volatile field is read into a local once, so the fast path costs one volatile read and
    // the method returns what it saw, even if another thread publishes at the same moment.
    io.grpc.MethodDescriptor<ApiOuterClass.ShutdownRequest, ApiOuterClass.Response> getShutdownMethod;
    if ((getShutdownMethod = ApiGrpc.getShutdownMethod) == null) {
      // Double-checked locking: only the first callers ever take the class lock, and the second
      // check inside it stops two threads that both saw null from building two different
      // descriptors.
      synchronized (ApiGrpc.class) {
        if ((getShutdownMethod = ApiGrpc.getShutdownMethod) == null) {
          // The descriptor is UNARY, so there is one request and one response. Its marshallers
          // parse and serialize through the default message instances. The supplier lets the
          // schema of the "Shutdown" method be looked up by name. Assigning the field and the
          // local in one statement publishes the fully built object through the volatile write.
          ApiGrpc.getShutdownMethod = getShutdownMethod =
              io.grpc.MethodDescriptor.<ApiOuterClass.ShutdownRequest, ApiOuterClass.Response>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "Shutdown"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.ShutdownRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.Response.getDefaultInstance()))
              .setSchemaDescriptor(new ApiMethodDescriptorSupplier("Shutdown"))
              .build();
        }
      }
    }
    return getShutdownMethod;
  }

  /**
   * Cached descriptor for ChangePlan. It stays null until getChangePlanMethod first runs and never
   * changes after that.
   */
  private static volatile io.grpc.MethodDescriptor<ApiOuterClass.ChangePlanRequest,
      ApiOuterClass.Response> getChangePlanMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ChangePlan",
      requestType = ApiOuterClass.ChangePlanRequest.class,
      responseType = ApiOuterClass.Response.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiOuterClass.ChangePlanRequest,
      ApiOuterClass.Response> getChangePlanMethod() {
    // Same lazy, lock-guarded build as getShutdownMethod, keyed on "ChangePlan" and typed with
    // ChangePlanRequest.
    io.grpc.MethodDescriptor<ApiOuterClass.ChangePlanRequest, ApiOuterClass.Response> getChangePlanMethod;
    if ((getChangePlanMethod = ApiGrpc.getChangePlanMethod) == null) {
      synchronized (ApiGrpc.class) {
        if ((getChangePlanMethod = ApiGrpc.getChangePlanMethod) == null) {
          ApiGrpc.getChangePlanMethod = getChangePlanMethod =
              io.grpc.MethodDescriptor.<ApiOuterClass.ChangePlanRequest, ApiOuterClass.Response>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ChangePlan"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.ChangePlanRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.Response.getDefaultInstance()))
              .setSchemaDescriptor(new ApiMethodDescriptorSupplier("ChangePlan"))
              .build();
        }
      }
    }
    return getChangePlanMethod;
  }

  /**
   * Cached descriptor for AddPlan, filled once under the class lock.
   */
  private static volatile io.grpc.MethodDescriptor<ApiOuterClass.AddPlanRequest,
      ApiOuterClass.Response> getAddPlanMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "AddPlan",
      requestType = ApiOuterClass.AddPlanRequest.class,
      responseType = ApiOuterClass.Response.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiOuterClass.AddPlanRequest,
      ApiOuterClass.Response> getAddPlanMethod() {
    // Same double-checked pattern as getShutdownMethod, keyed on "AddPlan". The request marshaller
    // decodes bytes into AddPlanRequest.
    io.grpc.MethodDescriptor<ApiOuterClass.AddPlanRequest, ApiOuterClass.Response> getAddPlanMethod;
    if ((getAddPlanMethod = ApiGrpc.getAddPlanMethod) == null) {
      synchronized (ApiGrpc.class) {
        if ((getAddPlanMethod = ApiGrpc.getAddPlanMethod) == null) {
          ApiGrpc.getAddPlanMethod = getAddPlanMethod =
              io.grpc.MethodDescriptor.<ApiOuterClass.AddPlanRequest, ApiOuterClass.Response>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "AddPlan"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.AddPlanRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.Response.getDefaultInstance()))
              .setSchemaDescriptor(new ApiMethodDescriptorSupplier("AddPlan"))
              .build();
        }
      }
    }
    return getAddPlanMethod;
  }

  /**
   * Cached descriptor for DeletePlan, filled once under the class lock.
   */
  private static volatile io.grpc.MethodDescriptor<ApiOuterClass.DeletePlanRequest,
      ApiOuterClass.Response> getDeletePlanMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DeletePlan",
      requestType = ApiOuterClass.DeletePlanRequest.class,
      responseType = ApiOuterClass.Response.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiOuterClass.DeletePlanRequest,
      ApiOuterClass.Response> getDeletePlanMethod() {
    // Same double-checked pattern, keyed on "DeletePlan" with DeletePlanRequest as the request
    // type.
    io.grpc.MethodDescriptor<ApiOuterClass.DeletePlanRequest, ApiOuterClass.Response> getDeletePlanMethod;
    if ((getDeletePlanMethod = ApiGrpc.getDeletePlanMethod) == null) {
      synchronized (ApiGrpc.class) {
        if ((getDeletePlanMethod = ApiGrpc.getDeletePlanMethod) == null) {
          ApiGrpc.getDeletePlanMethod = getDeletePlanMethod =
              io.grpc.MethodDescriptor.<ApiOuterClass.DeletePlanRequest, ApiOuterClass.Response>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "DeletePlan"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.DeletePlanRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.Response.getDefaultInstance()))
              .setSchemaDescriptor(new ApiMethodDescriptorSupplier("DeletePlan"))
              .build();
        }
      }
    }
    return getDeletePlanMethod;
  }

  /**
   * Cached descriptor for DeleteUser, filled once under the class lock.
   */
  private static volatile io.grpc.MethodDescriptor<ApiOuterClass.DeleteUserRequest,
      ApiOuterClass.Response> getDeleteUserMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "DeleteUser",
      requestType = ApiOuterClass.DeleteUserRequest.class,
      responseType = ApiOuterClass.Response.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiOuterClass.DeleteUserRequest,
      ApiOuterClass.Response> getDeleteUserMethod() {
    // Same double-checked pattern, keyed on "DeleteUser" with DeleteUserRequest as the request
    // type.
    io.grpc.MethodDescriptor<ApiOuterClass.DeleteUserRequest, ApiOuterClass.Response> getDeleteUserMethod;
    if ((getDeleteUserMethod = ApiGrpc.getDeleteUserMethod) == null) {
      synchronized (ApiGrpc.class) {
        if ((getDeleteUserMethod = ApiGrpc.getDeleteUserMethod) == null) {
          ApiGrpc.getDeleteUserMethod = getDeleteUserMethod =
              io.grpc.MethodDescriptor.<ApiOuterClass.DeleteUserRequest, ApiOuterClass.Response>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "DeleteUser"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.DeleteUserRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.Response.getDefaultInstance()))
              .setSchemaDescriptor(new ApiMethodDescriptorSupplier("DeleteUser"))
              .build();
        }
      }
    }
    return getDeleteUserMethod;
  }

  /**
   * Cached descriptor for GetPlans. The field name doubles "Get" because it is get plus the method
   * name.
   */
  private static volatile io.grpc.MethodDescriptor<ApiOuterClass.GetPlansRequest,
      ApiOuterClass.Response> getGetPlansMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetPlans",
      requestType = ApiOuterClass.GetPlansRequest.class,
      responseType = ApiOuterClass.Response.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiOuterClass.GetPlansRequest,
      ApiOuterClass.Response> getGetPlansMethod() {
    // Same double-checked pattern, keyed on "GetPlans" with GetPlansRequest as the request type.
    io.grpc.MethodDescriptor<ApiOuterClass.GetPlansRequest, ApiOuterClass.Response> getGetPlansMethod;
    if ((getGetPlansMethod = ApiGrpc.getGetPlansMethod) == null) {
      synchronized (ApiGrpc.class) {
        if ((getGetPlansMethod = ApiGrpc.getGetPlansMethod) == null) {
          ApiGrpc.getGetPlansMethod = getGetPlansMethod =
              io.grpc.MethodDescriptor.<ApiOuterClass.GetPlansRequest, ApiOuterClass.Response>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetPlans"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.GetPlansRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.Response.getDefaultInstance()))
              .setSchemaDescriptor(new ApiMethodDescriptorSupplier("GetPlans"))
              .build();
        }
      }
    }
    return getGetPlansMethod;
  }

  /**
   * Cached descriptor for the method named "GetThreadCont". Its request type is
   * ThreadCountRequest, so the method name and the message name do not match, and both must be
   * kept as they stand.
   */
  private static volatile io.grpc.MethodDescriptor<ApiOuterClass.ThreadCountRequest,
      ApiOuterClass.Response> getGetThreadContMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetThreadCont",
      requestType = ApiOuterClass.ThreadCountRequest.class,
      responseType = ApiOuterClass.Response.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiOuterClass.ThreadCountRequest,
      ApiOuterClass.Response> getGetThreadContMethod() {
    // Same double-checked pattern. The string "GetThreadCont" is what goes on the wire and what
    // ApiMethodDescriptorSupplier looks up, so renaming it breaks calls against peers that use the
    // current name.
    io.grpc.MethodDescriptor<ApiOuterClass.ThreadCountRequest, ApiOuterClass.Response> getGetThreadContMethod;
    if ((getGetThreadContMethod = ApiGrpc.getGetThreadContMethod) == null) {
      synchronized (ApiGrpc.class) {
        if ((getGetThreadContMethod = ApiGrpc.getGetThreadContMethod) == null) {
          ApiGrpc.getGetThreadContMethod = getGetThreadContMethod =
              io.grpc.MethodDescriptor.<ApiOuterClass.ThreadCountRequest, ApiOuterClass.Response>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetThreadCont"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.ThreadCountRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.Response.getDefaultInstance()))
              .setSchemaDescriptor(new ApiMethodDescriptorSupplier("GetThreadCont"))
              .build();
        }
      }
    }
    return getGetThreadContMethod;
  }

  /**
   * Cached descriptor for GetOnlineUsers, filled once under the class lock.
   */
  private static volatile io.grpc.MethodDescriptor<ApiOuterClass.GetOnlineUsersRequest,
      ApiOuterClass.Response> getGetOnlineUsersMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetOnlineUsers",
      requestType = ApiOuterClass.GetOnlineUsersRequest.class,
      responseType = ApiOuterClass.Response.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ApiOuterClass.GetOnlineUsersRequest,
      ApiOuterClass.Response> getGetOnlineUsersMethod() {
    // Same double-checked pattern, keyed on "GetOnlineUsers" with GetOnlineUsersRequest as the
    // request type.
    io.grpc.MethodDescriptor<ApiOuterClass.GetOnlineUsersRequest, ApiOuterClass.Response> getGetOnlineUsersMethod;
    if ((getGetOnlineUsersMethod = ApiGrpc.getGetOnlineUsersMethod) == null) {
      synchronized (ApiGrpc.class) {
        if ((getGetOnlineUsersMethod = ApiGrpc.getGetOnlineUsersMethod) == null) {
          ApiGrpc.getGetOnlineUsersMethod = getGetOnlineUsersMethod =
              io.grpc.MethodDescriptor.<ApiOuterClass.GetOnlineUsersRequest, ApiOuterClass.Response>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetOnlineUsers"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.GetOnlineUsersRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ApiOuterClass.Response.getDefaultInstance()))
              .setSchemaDescriptor(new ApiMethodDescriptorSupplier("GetOnlineUsers"))
              .build();
        }
      }
    }
    return getGetOnlineUsersMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ApiStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets the library's AbstractStub.newStub create the stub with default
    // CallOptions. It is needed because the stub constructor is private.
    io.grpc.stub.AbstractStub.StubFactory<ApiStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ApiStub>() {
        @java.lang.Override
        public ApiStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ApiStub(channel, callOptions);
        }
      };
    // The returned stub is bound to this channel. Options such as deadlines are added by making
    // derived copies, never by changing this one.
    return ApiStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ApiBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same factory approach as newStub, here producing the blocking variant.
    io.grpc.stub.AbstractStub.StubFactory<ApiBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ApiBlockingStub>() {
        @java.lang.Override
        public ApiBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ApiBlockingStub(channel, callOptions);
        }
      };
    return ApiBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ApiFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Same factory approach, producing the ListenableFuture variant.
    io.grpc.stub.AbstractStub.StubFactory<ApiFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ApiFutureStub>() {
        @java.lang.Override
        public ApiFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ApiFutureStub(channel, callOptions);
        }
      };
    return ApiFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side contract. Each default method replies with an UNIMPLEMENTED status through the
   * observer, so an implementation overrides only the methods it serves. Every method still gets
   * registered by bindService.
   */
  public interface AsyncService {

    default void shutdown(ApiOuterClass.ShutdownRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      // Takes the descriptor so the error status can name the full method that was called.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getShutdownMethod(), responseObserver);
    }

    default void changePlan(ApiOuterClass.ChangePlanRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getChangePlanMethod(), responseObserver);
    }

    default void addPlan(ApiOuterClass.AddPlanRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getAddPlanMethod(), responseObserver);
    }

    default void deletePlan(ApiOuterClass.DeletePlanRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeletePlanMethod(), responseObserver);
    }

    default void deleteUser(ApiOuterClass.DeleteUserRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeleteUserMethod(), responseObserver);
    }

    default void getPlans(ApiOuterClass.GetPlansRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetPlansMethod(), responseObserver);
    }

    default void getThreadCont(ApiOuterClass.ThreadCountRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetThreadContMethod(), responseObserver);
    }

    default void getOnlineUsers(ApiOuterClass.GetOnlineUsersRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetOnlineUsersMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service Api.
   */
  public static abstract class ApiImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * The method is final, so subclasses cannot change how methods are registered; all
     * registration goes through the static bindService below.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return ApiGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service Api.
   */
  public static final class ApiStub
      extends io.grpc.stub.AbstractAsyncStub<ApiStub> {
    /**
     * The constructor is private, so instances come only from ApiGrpc.newStub or from build when a
     * derived copy is made.
     */
    private ApiStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build whenever a with... method returns a copy with changed CallOptions.
     * The copy keeps the same channel.
     */
    @java.lang.Override
    protected ApiStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ApiStub(channel, callOptions);
    }

    /**
     * Each call opens a fresh ClientCall with this stub's options and returns at once. The
     * observer later receives one onNext followed by onCompleted, or a single onError carrying the
     * status.
     */
    public void shutdown(ApiOuterClass.ShutdownRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getShutdownMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same asynchronous unary pattern, using the ChangePlan descriptor.
     */
    public void changePlan(ApiOuterClass.ChangePlanRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getChangePlanMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same asynchronous unary pattern, using the AddPlan descriptor.
     */
    public void addPlan(ApiOuterClass.AddPlanRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getAddPlanMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same asynchronous unary pattern, using the DeletePlan descriptor.
     */
    public void deletePlan(ApiOuterClass.DeletePlanRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeletePlanMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same asynchronous unary pattern, using the DeleteUser descriptor.
     */
    public void deleteUser(ApiOuterClass.DeleteUserRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeleteUserMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same asynchronous unary pattern, using the GetPlans descriptor.
     */
    public void getPlans(ApiOuterClass.GetPlansRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetPlansMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Sends a ThreadCountRequest to the "GetThreadCont" method, asynchronously.
     */
    public void getThreadCont(ApiOuterClass.ThreadCountRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetThreadContMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same asynchronous unary pattern, using the GetOnlineUsers descriptor.
     */
    public void getOnlineUsers(ApiOuterClass.GetOnlineUsersRequest request,
        io.grpc.stub.StreamObserver<ApiOuterClass.Response> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetOnlineUsersMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service Api.
   */
  public static final class ApiBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<ApiBlockingStub> {
    /**
     * Private, like ApiStub; instances come from newBlockingStub or from build.
     */
    private ApiBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called for derived copies, for example one with a deadline, so that blocking calls can time
     * out.
     */
    @java.lang.Override
    protected ApiBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ApiBlockingStub(channel, callOptions);
    }

    /**
     * The calling thread waits until the server replies. A non-OK status surfaces as a
     * StatusRuntimeException instead of a returned value.
     */
    public ApiOuterClass.Response shutdown(ApiOuterClass.ShutdownRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getShutdownMethod(), getCallOptions(), request);
    }

    /**
     * Blocking ChangePlan call; it fails the same way as shutdown.
     */
    public ApiOuterClass.Response changePlan(ApiOuterClass.ChangePlanRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getChangePlanMethod(), getCallOptions(), request);
    }

    /**
     * Blocking AddPlan call; it fails the same way as shutdown.
     */
    public ApiOuterClass.Response addPlan(ApiOuterClass.AddPlanRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getAddPlanMethod(), getCallOptions(), request);
    }

    /**
     * Blocking DeletePlan call; it fails the same way as shutdown.
     */
    public ApiOuterClass.Response deletePlan(ApiOuterClass.DeletePlanRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeletePlanMethod(), getCallOptions(), request);
    }

    /**
     * Blocking DeleteUser call; it fails the same way as shutdown.
     */
    public ApiOuterClass.Response deleteUser(ApiOuterClass.DeleteUserRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteUserMethod(), getCallOptions(), request);
    }

    /**
     * Blocking GetPlans call; it fails the same way as shutdown.
     */
    public ApiOuterClass.Response getPlans(ApiOuterClass.GetPlansRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetPlansMethod(), getCallOptions(), request);
    }

    /**
     * Blocking call that sends a ThreadCountRequest to "GetThreadCont".
     */
    public ApiOuterClass.Response getThreadCont(ApiOuterClass.ThreadCountRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetThreadContMethod(), getCallOptions(), request);
    }

    /**
     * Blocking GetOnlineUsers call; it fails the same way as shutdown.
     */
    public ApiOuterClass.Response getOnlineUsers(ApiOuterClass.GetOnlineUsersRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetOnlineUsersMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service Api.
   */
  public static final class ApiFutureStub
      extends io.grpc.stub.AbstractFutureStub<ApiFutureStub> {
    /**
     * Private, like the other stubs; instances come from newFutureStub or from build.
     */
    private ApiFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Returns a copy with new CallOptions; futures started on the old stub are not affected.
     */
    @java.lang.Override
    protected ApiFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ApiFutureStub(channel, callOptions);
    }

    /**
     * Returns at once. The future completes with the Response, or fails with the call's status
     * error. Cancelling the future cancels the call.
     */
    public com.google.common.util.concurrent.ListenableFuture<ApiOuterClass.Response> shutdown(
        ApiOuterClass.ShutdownRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getShutdownMethod(), getCallOptions()), request);
    }

    /**
     * Future-style ChangePlan call, with the same completion rules as shutdown.
     */
    public com.google.common.util.concurrent.ListenableFuture<ApiOuterClass.Response> changePlan(
        ApiOuterClass.ChangePlanRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getChangePlanMethod(), getCallOptions()), request);
    }

    /**
     * Future-style AddPlan call, with the same completion rules as shutdown.
     */
    public com.google.common.util.concurrent.ListenableFuture<ApiOuterClass.Response> addPlan(
        ApiOuterClass.AddPlanRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getAddPlanMethod(), getCallOptions()), request);
    }

    /**
     * Future-style DeletePlan call, with the same completion rules as shutdown.
     */
    public com.google.common.util.concurrent.ListenableFuture<ApiOuterClass.Response> deletePlan(
        ApiOuterClass.DeletePlanRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeletePlanMethod(), getCallOptions()), request);
    }

    /**
     * Future-style DeleteUser call, with the same completion rules as shutdown.
     */
    public com.google.common.util.concurrent.ListenableFuture<ApiOuterClass.Response> deleteUser(
        ApiOuterClass.DeleteUserRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeleteUserMethod(), getCallOptions()), request);
    }

    /**
     * Future-style GetPlans call, with the same completion rules as shutdown.
     */
    public com.google.common.util.concurrent.ListenableFuture<ApiOuterClass.Response> getPlans(
        ApiOuterClass.GetPlansRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetPlansMethod(), getCallOptions()), request);
    }

    /**
     * Future-style call that sends a ThreadCountRequest to "GetThreadCont".
     */
    public com.google.common.util.concurrent.ListenableFuture<ApiOuterClass.Response> getThreadCont(
        ApiOuterClass.ThreadCountRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetThreadContMethod(), getCallOptions()), request);
    }

    /**
     * Future-style GetOnlineUsers call, with the same completion rules as shutdown.
     */
    public com.google.common.util.concurrent.ListenableFuture<ApiOuterClass.Response> getOnlineUsers(
        ApiOuterClass.GetOnlineUsersRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetOnlineUsersMethod(), getCallOptions()), request);
    }
  }

  /**
   * The ids run from 0 to 7 and are used only to pick the branch in MethodHandlers.invoke. Each
   * must be distinct and must be paired in bindService with the descriptor of the same method, or
   * requests would be cast to the wrong type.
   */
  private static final int METHODID_SHUTDOWN = 0;
  private static final int METHODID_CHANGE_PLAN = 1;
  private static final int METHODID_ADD_PLAN = 2;
  private static final int METHODID_DELETE_PLAN = 3;
  private static final int METHODID_DELETE_USER = 4;
  private static final int METHODID_GET_PLANS = 5;
  private static final int METHODID_GET_THREAD_CONT = 6;
  private static final int METHODID_GET_ONLINE_USERS = 7;

  /**
   * A single handler class implements all four call shapes, so one type can be wrapped by any
   * ServerCalls factory. Since every method here is unary, only the unary invoke has real
   * branches.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The user's implementation. It is shared by all eight handlers created in one bindService
     * call.
     */
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Dispatches on methodId. For example, a handler built with METHODID_ADD_PLAN (2) casts the
     * request to AddPlanRequest and calls addPlan. The unchecked casts hold because bindService
     * pairs id 2 with the AddPlan descriptor, whose marshaller produced that type.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_SHUTDOWN:
          serviceImpl.shutdown((ApiOuterClass.ShutdownRequest) request,
              (io.grpc.stub.StreamObserver<ApiOuterClass.Response>) responseObserver);
          break;
        case METHODID_CHANGE_PLAN:
          serviceImpl.changePlan((ApiOuterClass.ChangePlanRequest) request,
              (io.grpc.stub.StreamObserver<ApiOuterClass.Response>) responseObserver);
          break;
        case METHODID_ADD_PLAN:
          serviceImpl.addPlan((ApiOuterClass.AddPlanRequest) request,
              (io.grpc.stub.StreamObserver<ApiOuterClass.Response>) responseObserver);
          break;
        case METHODID_DELETE_PLAN:
          serviceImpl.deletePlan((ApiOuterClass.DeletePlanRequest) request,
              (io.grpc.stub.StreamObserver<ApiOuterClass.Response>) responseObserver);
          break;
        case METHODID_DELETE_USER:
          serviceImpl.deleteUser((ApiOuterClass.DeleteUserRequest) request,
              (io.grpc.stub.StreamObserver<ApiOuterClass.Response>) responseObserver);
          break;
        case METHODID_GET_PLANS:
          serviceImpl.getPlans((ApiOuterClass.GetPlansRequest) request,
              (io.grpc.stub.StreamObserver<ApiOuterClass.Response>) responseObserver);
          break;
        case METHODID_GET_THREAD_CONT:
          serviceImpl.getThreadCont((ApiOuterClass.ThreadCountRequest) request,
              (io.grpc.stub.StreamObserver<ApiOuterClass.Response>) responseObserver);
          break;
        case METHODID_GET_ONLINE_USERS:
          serviceImpl.getOnlineUsers((ApiOuterClass.GetOnlineUsersRequest) request,
              (io.grpc.stub.StreamObserver<ApiOuterClass.Response>) responseObserver);
          break;
        // Any id outside 0 to 7 cannot be produced by bindService, so reaching this branch throws
        // AssertionError.
        default:
          throw new AssertionError();
      }
    }

    /**
     * This overload serves streaming request calls. No method of this service streams, so the
     * switch has only the default branch and always throws. bindService never wraps a handler in a
     * streaming call factory.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds the server registration. Each descriptor is paired with a handler carrying its method
   * id, and asyncUnaryCall adapts the handler to gRPC's server call interface. The builder starts
   * from getServiceDescriptor, and the library's build step checks that the added methods match
   * that descriptor's method list.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getShutdownMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              ApiOuterClass.ShutdownRequest,
              ApiOuterClass.Response>(
                service, METHODID_SHUTDOWN)))
        .addMethod(
          getChangePlanMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              ApiOuterClass.ChangePlanRequest,
              ApiOuterClass.Response>(
                service, METHODID_CHANGE_PLAN)))
        .addMethod(
          getAddPlanMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              ApiOuterClass.AddPlanRequest,
              ApiOuterClass.Response>(
                service, METHODID_ADD_PLAN)))
        .addMethod(
          getDeletePlanMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              ApiOuterClass.DeletePlanRequest,
              ApiOuterClass.Response>(
                service, METHODID_DELETE_PLAN)))
        .addMethod(
          getDeleteUserMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              ApiOuterClass.DeleteUserRequest,
              ApiOuterClass.Response>(
                service, METHODID_DELETE_USER)))
        .addMethod(
          getGetPlansMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              ApiOuterClass.GetPlansRequest,
              ApiOuterClass.Response>(
                service, METHODID_GET_PLANS)))
        .addMethod(
          getGetThreadContMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              ApiOuterClass.ThreadCountRequest,
              ApiOuterClass.Response>(
                service, METHODID_GET_THREAD_CONT)))
        .addMethod(
          getGetOnlineUsersMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              ApiOuterClass.GetOnlineUsersRequest,
              ApiOuterClass.Response>(
                service, METHODID_GET_ONLINE_USERS)))
        .build();
  }

  /**
   * Shared base for the schema suppliers. The file descriptor comes from ApiOuterClass, and the
   * service is found in it by its short name "Api". findServiceByName returns null when no service
   * has that name.
   */
  private static abstract class ApiBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ApiBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return ApiOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("Api");
    }
  }

  /**
   * Attached to the service descriptor. It adds nothing to the base, but gives the service-level
   * schema its own type, distinct from the per-method supplier.
   */
  private static final class ApiFileDescriptorSupplier
      extends ApiBaseDescriptorSupplier {
    ApiFileDescriptorSupplier() {}
  }

  /**
   * Attached to each method descriptor. It resolves one method of the service by name, adding that
   * lookup to the base file and service lookups.
   */
  private static final class ApiMethodDescriptorSupplier
      extends ApiBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Must equal the method name used in the proto schema, for example "GetThreadCont"; otherwise
     * findMethodByName returns null.
     */
    private final String methodName;

    ApiMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor. It is null until getServiceDescriptor first runs, and then it holds
   * the same object for the life of the class.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same double-checked locking as the method getters. Calling those getters while
   * holding the ApiGrpc.class lock cannot deadlock, because Java monitors are reentrant for the
   * same thread.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ApiGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Lists all eight method descriptors under SERVICE_NAME. Any method added to this
          // service must appear both here and in bindService, or server registration will not
          // match the descriptor.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ApiFileDescriptorSupplier())
              .addMethod(getShutdownMethod())
              .addMethod(getChangePlanMethod())
              .addMethod(getAddPlanMethod())
              .addMethod(getDeletePlanMethod())
              .addMethod(getDeleteUserMethod())
              .addMethod(getGetPlansMethod())
              .addMethod(getGetThreadContMethod())
              .addMethod(getGetOnlineUsersMethod())
              .build();
        }
      }
    }
    return result;
  }
}
