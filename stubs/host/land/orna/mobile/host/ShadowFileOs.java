/*
 * Stand-in for the kernel's file calls behind android.system.Os, which Robolectric leaves empty.
 * Each call does the real work on the real file through java.nio and fails with the kernel's errno.
 * A regular file's descriptor is the JVM's own, so FileOutputStream and its channel's locks work on
 * it; a directory opens as a channel that fsync reaches. sysconf and lseek stay as Robolectric's
 * ShadowOs gives them.
 */
package land.orna.mobile.host;

import static android.system.OsConstants.*;

import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Os.class)
public class ShadowFileOs {
  /** Each open descriptor's path and channel. */
  private static final Map<FileDescriptor, Opened> OPENED = new ConcurrentHashMap<>();

  private record Opened(Path path, FileChannel channel) {}

  private interface Call<T> {
    T run() throws IOException, ErrnoException;
  }

  @Implementation
  protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
    Path file = Path.of(path);
    return call("open", () -> {
      // Only O_NOFOLLOW, O_CREAT, O_EXCL and the access mode are read, so flags such as O_TRUNC
      // and O_APPEND have no effect here, unlike in the kernel.
      if ((flags & O_NOFOLLOW) != 0 && Files.isSymbolicLink(file)) throw new ErrnoException("open", ELOOP);
      if ((flags & O_CREAT) != 0) {
        try {
          Files.createFile(file, permissions(mode));
        } catch (FileAlreadyExistsException exists) {
          if ((flags & O_EXCL) != 0) throw exists;
        }
      }
      if (!Files.exists(file)) throw new NoSuchFileException(path);
      // A directory opens for reading whatever the access mode, whereas the kernel refuses to open
      // a directory for writing with EISDIR.
      if (Files.isDirectory(file)) {
        FileDescriptor descriptor = new FileDescriptor();
        OPENED.put(descriptor, new Opened(file, FileChannel.open(file, StandardOpenOption.READ)));
        return descriptor;
      }
      RandomAccessFile opened = new RandomAccessFile(path, (flags & O_ACCMODE) == O_RDONLY ? "r" : "rw");
      OPENED.put(opened.getFD(), new Opened(file, opened.getChannel()));
      return opened.getFD();
    });
  }

  @Implementation
  protected static void close(FileDescriptor fd) throws ErrnoException {
    Opened opened = OPENED.remove(fd);
    if (opened == null) throw new ErrnoException("close", EBADF);
    call("close", () -> {
      opened.channel.close();
      return null;
    });
  }

  @Implementation
  protected static StructStat fstat(FileDescriptor fd) throws ErrnoException {
    // The stat is taken by the path recorded at open, so a file renamed or removed after it was
    // opened fails or shows the new file at that path, unlike the kernel's fstat of the open file.
    return call("fstat", () -> stat(opened(fd).path));
  }

  @Implementation
  protected static StructStat lstat(String path) throws ErrnoException {
    return call("lstat", () -> stat(Path.of(path), LinkOption.NOFOLLOW_LINKS));
  }

  @Implementation
  protected static int pread(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, long offset)
      throws ErrnoException {
    return call("pread", () -> Math.max(0, opened(fd).channel.read(ByteBuffer.wrap(bytes, byteOffset, byteCount), offset)));
  }

  @Implementation
  protected static int write(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount) throws ErrnoException {
    return call("write", () -> opened(fd).channel.write(ByteBuffer.wrap(bytes, byteOffset, byteCount)));
  }

  @Implementation
  protected static void fsync(FileDescriptor fd) throws ErrnoException {
    call("fsync", () -> {
      opened(fd).channel.force(true);
      return null;
    });
  }

  @Implementation
  protected static void mkdir(String path, int mode) throws ErrnoException {
    call("mkdir", () -> Files.createDirectory(Path.of(path), permissions(mode)));
  }

  @Implementation
  protected static void chmod(String path, int mode) throws ErrnoException {
    call("chmod", () -> Files.setPosixFilePermissions(Path.of(path), permissions(mode).value()));
  }

  @Implementation
  protected static void rename(String oldPath, String newPath) throws ErrnoException {
    call("rename", () -> Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.ATOMIC_MOVE));
  }

  @Implementation
  protected static void remove(String path) throws ErrnoException {
    call("remove", () -> {
      Files.delete(Path.of(path));
      return null;
    });
  }

  @Implementation
  protected static long sysconf(int name) {
    return ReflectionHelpers.callStaticMethod(ShadowOs.class, "sysconf", ClassParameter.from(int.class, name));
  }

  @Implementation
  protected static long lseek(FileDescriptor fd, long offset, int whence) {
    return ReflectionHelpers.callStaticMethod(
        ShadowOs.class,
        "lseek",
        ClassParameter.from(FileDescriptor.class, fd),
        ClassParameter.from(long.class, offset),
        ClassParameter.from(int.class, whence));
  }

  private static Opened opened(FileDescriptor fd) throws ErrnoException {
    Opened opened = OPENED.get(fd);
    if (opened == null) throw new ErrnoException("fd", EBADF);
    return opened;
  }

  private static StructStat stat(Path path, LinkOption... options) throws IOException {
    Map<String, Object> unix = Files.readAttributes(path, "unix:*", options);
    // Block size and block count are always 0 here, where the kernel reports real values.
    return new StructStat(
        (long) unix.get("dev"),
        (long) unix.get("ino"),
        (int) unix.get("mode"),
        ((Number) unix.get("nlink")).longValue(),
        (int) unix.get("uid"),
        (int) unix.get("gid"),
        (long) unix.get("rdev"),
        (long) unix.get("size"),
        seconds(unix.get("lastAccessTime")),
        seconds(unix.get("lastModifiedTime")),
        seconds(unix.get("ctime")),
        0,
        0);
  }

  private static long seconds(Object time) {
    return ((FileTime) time).toMillis() / 1000;
  }

  /** The nine permission bits of mode, in PosixFilePermission's order (owner read first). */
  private static FileAttribute<Set<PosixFilePermission>> permissions(int mode) {
    Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
    for (PosixFilePermission permission : PosixFilePermission.values()) {
      if ((mode & (0400 >> permission.ordinal())) != 0) permissions.add(permission);
    }
    return PosixFilePermissions.asFileAttribute(permissions);
  }

  private static <T> T call(String function, Call<T> call) throws ErrnoException {
    try {
      return call.run();
    } catch (NoSuchFileException e) {
      throw new ErrnoException(function, ENOENT, e);
    } catch (FileAlreadyExistsException e) {
      throw new ErrnoException(function, EEXIST, e);
    } catch (DirectoryNotEmptyException e) {
      throw new ErrnoException(function, ENOTEMPTY, e);
    } catch (AccessDeniedException e) {
      throw new ErrnoException(function, EACCES, e);
    } catch (IOException e) {
      throw new ErrnoException(function, EIO, e);
    }
  }
}
