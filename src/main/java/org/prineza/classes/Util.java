/*
 * Static helpers used around a gRPC-shaded Netty pipeline: quiet closing of streams and channels,
 * Windows detection, reading a whitespace-separated users file, and pulling a Base64 username out
 * of a URI query. closeOnFlush and closeClient both close a channel only after a pending write has
 * completed.
 */
package org.prineza.classes;

import io.grpc.netty.shaded.io.netty.buffer.Unpooled;
import io.grpc.netty.shaded.io.netty.channel.Channel;
import io.grpc.netty.shaded.io.netty.channel.ChannelFuture;
import io.grpc.netty.shaded.io.netty.channel.ChannelFutureListener;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.handler.codec.http.DefaultHttpResponse;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpResponseStatus;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpVersion;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

public class Util {

    public static void closeClosable(Closeable closeable) {
        // Null input does nothing, and an IOException from close is swallowed, so this can be
        // called from cleanup paths without extra checks.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public static boolean isWindows() {
        String osName = System.getProperty("os.name");
        // A missing os.name property yields false.
        return osName != null && osName.toLowerCase().contains("windows");
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.toString().isEmpty();
    }

    /**
     * Extract the base64 encoded username from the uri query
     *
     * @param uri the request
     * @return the decoded username, or null if it is missing or invalid
     */
    public static String extractUsername(String uri) {
        URI wsUri;
        try {
            wsUri = URI.create(uri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String query = wsUri.getQuery();
        if (isEmpty(query)) return null;

        String[] queries = query.split("&");
        String usernameQuery = null;
        for (String s : queries) {
            // The first parameter whose text starts with "u" is taken, whatever the rest of its
            // key says; in "a=1&user=x" the pair "user=x" is chosen.
            if (s.startsWith("u")) {
                usernameQuery = s;
                break;
            }
        }
        if (isEmpty(usernameQuery)) return null;
        assert usernameQuery != null;
        String[] querySplit = usernameQuery.split("=");
        // The pair must have exactly one key and one value. String.split drops trailing empty
        // pieces, so a value ending in Base64 padding still gives two parts, and the decoder
        // accepts the unpadded remainder. A pair with no value, or with an "=" inside the value,
        // returns null.
        if (querySplit.length != 2) return null;
        String encodedUsername = querySplit[1];
        try {
            byte[] decodedBytes = Base64.getDecoder().decode(encodedUsername);
            if (decodedBytes == null) return null;
            // The bytes become a String in the platform default charset before trimming.
            return new String(decodedBytes).trim(); // trim the new lines
        } catch (Exception e) {
            return null;
        }
    }

    public static void closeOnFlush(Channel c) {
        if (c == null) return;
        if (c.isActive()) {
            // Flushing an empty buffer and closing in its listener lets writes already queued
            // reach the peer before the channel closes; an inactive channel is left as it is.
            c.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Extract usernames and passwords from the file
     *
     * @return an array of User
     */
    public static User[] getUsers(File usersFile) {
        ArrayList<User> users = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(usersFile)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line splits on runs of whitespace. Two fields give username and password,
                // three add one integer, and four or more add two integers and ignore the rest. A
                // blank line splits into one empty field and is skipped.
                String[] splits = line.split("\\s+");
                if (splits.length == 2)
                    users.add(new User(splits[0], splits[1]));
                else if (splits.length == 3)
                    users.add(new User(splits[0], splits[1], Integer.parseInt(splits[2])));
                else if (splits.length > 3)
                    users.add(new User(splits[0], splits[1], Integer.parseInt(splits[2]), Integer.parseInt(splits[3])));
            }
        } catch (IOException e) {
            // An open or read failure returns null rather than an empty array, so callers must
            // check for null.
            return null;
        }
        return users.toArray(new User[0]);
    }

    public static void closeClient(final ChannelHandlerContext ctx, HttpResponseStatus status, MyLog logger) {
        ctx.writeAndFlush(new DefaultHttpResponse(HttpVersion.HTTP_1_1, status)).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(@NotNull ChannelFuture f) throws Exception {
                if (!f.isSuccess()) {
                    logger.getLogger().warn("Error sending http response error to client. {}", f.cause().getMessage());
                }
                // The channel is closed once the response write finishes, whether or not the write
                // succeeded; a failure is only logged.
                f.channel().close();
            }
        });
    }
}
