/*
 * Defines the gRPC binding for one bidirectional streaming RPC, Pipe, on the piper.PiperService
 * service, where both directions carry Stream.Data messages. getPipeMethod lazily builds a single
 * shared method descriptor. Client stubs use it to open calls, and bindService and
 * getServiceDescriptor use it to register the server side. Clients get stubs from a Channel
 * through the three static factories. Servers extend PiperServiceImplBase or implement
 * AsyncService and override pipe, and incoming calls reach that method through MethodHandlers by
 * an integer method id.
 */
package com.belnefen.piperserver;

@io.grpc.stub.annotations.GrpcGenerated
public final class PiperServiceGrpc {

  /**
   * The private constructor means only the static members and nested types are ever used.
   */
  private PiperServiceGrpc() {}

  /**
   * Joined with "Pipe" this gives the full method name "piper.PiperService/Pipe", which client and
   * server must both use for calls to match.
   */
  public static final String SERVICE_NAME = "piper.PiperService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.belnefen.piperserver.Stream.Data,
      com.belnefen.piperserver.Stream.Data> getPipeMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Pipe",
      requestType = com.belnefen.piperserver.Stream.Data.class,
      responseType = com.belnefen.piperserver.Stream.Data.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<com.belnefen.piperserver.Stream.Data,
      com.belnefen.piperserver.Stream.Data> getPipeMethod() {
    // Double-checked locking: the volatile field is read once into a local so the common path
    // takes no lock, and the second check under the class lock ensures only one descriptor is
    // built even when several threads race on the first call.
    io.grpc.MethodDescriptor<com.belnefen.piperserver.Stream.Data, com.belnefen.piperserver.Stream.Data> getPipeMethod;
    if ((getPipeMethod = PiperServiceGrpc.getPipeMethod) == null) {
      synchronized (PiperServiceGrpc.class) {
        if ((getPipeMethod = PiperServiceGrpc.getPipeMethod) == null) {
          // Assigning the volatile field and the local in one expression publishes a fully built
          // descriptor; the marshallers use the default Data instance as a prototype to turn bytes
          // into Data messages.
          PiperServiceGrpc.getPipeMethod = getPipeMethod =
              io.grpc.MethodDescriptor.<com.belnefen.piperserver.Stream.Data, com.belnefen.piperserver.Stream.Data>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Pipe"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.belnefen.piperserver.Stream.Data.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.belnefen.piperserver.Stream.Data.getDefaultInstance()))
              .setSchemaDescriptor(new PiperServiceMethodDescriptorSupplier("Pipe"))
              .build();
        }
      }
    }
    return getPipeMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static PiperServiceStub newStub(io.grpc.Channel channel) {
    // The factory lets AbstractStub create the stub through its private constructor, starting from
    // default call options.
    @SuppressWarnings("unchecked")
    io.grpc.stub.AbstractStub.StubFactory<PiperServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<PiperServiceStub>() {
        @java.lang.Override
        public PiperServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new PiperServiceStub(channel, callOptions);
        }
      };
    return PiperServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static PiperServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Follows the same factory pattern as newStub; no Pipe method is declared on the returned stub
    // type.
    @SuppressWarnings("unchecked")
    io.grpc.stub.AbstractStub.StubFactory<PiperServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<PiperServiceBlockingStub>() {
        @java.lang.Override
        public PiperServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new PiperServiceBlockingStub(channel, callOptions);
        }
      };
    return PiperServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static PiperServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    @SuppressWarnings("unchecked")
    io.grpc.stub.AbstractStub.StubFactory<PiperServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<PiperServiceFutureStub>() {
        @java.lang.Override
        public PiperServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new PiperServiceFutureStub(channel, callOptions);
        }
      };
    return PiperServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Servers can implement this interface directly; the default pipe fails the call with an
   * UNIMPLEMENTED status until it is overridden.
   */
  public interface AsyncService {

    default io.grpc.stub.StreamObserver<com.belnefen.piperserver.Stream.Data> pipe(
        io.grpc.stub.StreamObserver<com.belnefen.piperserver.Stream.Data> responseObserver) {
      return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(PiperServiceGrpc.getPipeMethod(), responseObserver);
    }
  }

  /**
   * bindService is final, so registering an implementation always goes through the static
   * bindService and its Pipe handler.
   */
  public static abstract class PiperServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return PiperServiceGrpc.bindService(this);
    }
  }

  public static final class PiperServiceStub extends io.grpc.stub.AbstractAsyncStub<PiperServiceStub> {
    private PiperServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build from its with-style configuration methods, so each reconfigured
     * stub is a new instance and the original keeps its options.
     */
    @java.lang.Override
    protected PiperServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new PiperServiceStub(channel, callOptions);
    }

    /**
     * The caller passes an observer that receives the server's Data messages and gets back an
     * observer for sending requests; each call opens a new ClientCall with this stub's call
     * options.
     */
    public io.grpc.stub.StreamObserver<com.belnefen.piperserver.Stream.Data> pipe(
        io.grpc.stub.StreamObserver<com.belnefen.piperserver.Stream.Data> responseObserver) {
      return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getPipeMethod(), getCallOptions()), responseObserver);
    }
  }

  public static final class PiperServiceBlockingStub extends io.grpc.stub.AbstractBlockingStub<PiperServiceBlockingStub> {
    private PiperServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected PiperServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new PiperServiceBlockingStub(channel, callOptions);
    }
  }

  public static final class PiperServiceFutureStub extends io.grpc.stub.AbstractFutureStub<PiperServiceFutureStub> {
    private PiperServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected PiperServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new PiperServiceFutureStub(channel, callOptions);
    }
  }

  /**
   * This id ties bindService to the case label in MethodHandlers; both places must use the same
   * value or dispatch ends in AssertionError.
   */
  private static final int METHODID_PIPE = 0;

  /**
   * Adapts the ServerCalls handler interfaces to an AsyncService, choosing the service method from
   * methodId.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // For Pipe it returns the implementation's request observer; the unchecked casts hold
      // because bindService creates this handler with Data for both Req and Resp.
      switch (methodId) {
        case METHODID_PIPE:
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.pipe(
              (io.grpc.stub.StreamObserver<com.belnefen.piperserver.Stream.Data>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * The returned definition must be added to a gRPC server for Pipe calls to reach the given
   * service; it reuses the shared service and method descriptors.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getPipeMethod(),
          io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
            new MethodHandlers<
              com.belnefen.piperserver.Stream.Data,
              com.belnefen.piperserver.Stream.Data>(
                service, METHODID_PIPE)))
        .build();
  }

  /**
   * Attached as schema descriptors so that tools reading the protobuf schema can find the file,
   * service and method definitions; the service is looked up by the name "PiperService" in the
   * file from Stream.getDescriptor().
   */
  private static abstract class PiperServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    PiperServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.belnefen.piperserver.Stream.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("PiperService");
    }
  }

  private static final class PiperServiceFileDescriptorSupplier
      extends PiperServiceBaseDescriptorSupplier {
    PiperServiceFileDescriptorSupplier() {}
  }

  private static final class PiperServiceMethodDescriptorSupplier
      extends PiperServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    PiperServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves the method by the name stored at construction, which is "Pipe" for the descriptor
      // built in getPipeMethod.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, written once under the class lock and volatile so the unlocked read
   * in getServiceDescriptor sees a complete object.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (PiperServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // getPipeMethod takes the same class lock from inside this block; Java monitors are
          // reentrant, so the nested call cannot deadlock, and the service lists the same shared
          // method descriptor.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new PiperServiceFileDescriptorSupplier())
              .addMethod(getPipeMethod())
              .build();
        }
      }
    }
    return result;
  }
}
