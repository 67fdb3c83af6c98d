/*
 * Keeps the threads of all systems in one shared vector, created on first use. It answers how many
 * systems there are and which state each thread holds; SocketSessionCmds uses the count to
 * lengthen its connect wait.
 */
package com.obtaren.xcli.manager;

import com.obtaren.xcli.state.SystemState;
import com.obtaren.xcli.state.SystemThread;

import java.util.Vector;

/**
 * <h1>SystemsManager</h1>
 * <h2>Vector to encapsulate and handle all of the systems' threads</h2>
 *
 * @see Vector
 */
public class SystemsManager extends Vector<SystemThread> {

  private static final long serialVersionUID = 12L;
  private static SystemsManager m_Instance;
  private String systemFile = "xiv-systems";

  /**
   * Get instance of the class
   *
   * @return the single instance
   */
  public static SystemsManager getInstance() {
    // The instance is created on the first call and reused on every later call.
    if (m_Instance == null) {
      m_Instance = new SystemsManager();
    }
    return m_Instance;
  }

  /**
   * Get the amount of machines to run against
   *
   * @return quantity of size()
   */
  public int getSystemsAmount() {
    return size();
  }

  /**
   * Get the system by index
   *
   * @param systemIndex
   * @return state of the system of the thread at the index
   */
  public SystemState getSystem(int systemIndex) {
    // An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException from Vector.get.
    return get(systemIndex).getSystem();
  }

  /**
   * Get the system file name
   *
   * @return systemFile name
   */
  public String getSystemFile() {
    // No method in this class changes the name from its default.
    return systemFile;
  }

}
