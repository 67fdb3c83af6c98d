/*
 * Models a screen of systems that holds both directly placed system configurations, inherited from
 * the group base class, and a list of subgroups. A view built with a value extractor is automatic:
 * it starts flagged for rebuild, and almost every reader first calls
 * rebuildBySystemStatesIfNeeded, which regroups all known systems by their extracted value into
 * sorted groups. The capacity checks count direct systems and groups against the per-screen limits
 * held in XIVSystems.
 */
package com.obtaren.xcli.state;

import com.obtaren.xcli.manager.SystemsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user view will extend the base system group class 
 * 
 */
public class UserView extends SystemGroup
{
    /**
     * Subgroups shown on this view; for automatic views the whole list is replaced on each
     * rebuild.
     */
    private List<SystemGroup> groups = new ArrayList<SystemGroup>();

    private String viewId = null;
    private String displayName;

    /**
     * Dirty flag; only acted on when the view is automatic, and cleared after a rebuild.
     */
    private boolean isNeedRebuild;

    /** the value extractor, in charge to give values to systems */
    SystemValueExtractor valExtractor = null;

    /**
     * @param viewId the view id, like Predefined.ALL_SYSTEMS
     */
    protected UserView( String viewId )
    {
        this( viewId, null );
        setDisplayName(viewId);
    }

    /**
     * @param viewId       the view id, like Predefined.ALL_SYSTEMS
     * @param valExtractor the value extractor, in charge to give values to systems
     */
    protected UserView( String viewId, SystemValueExtractor valExtractor )
    {
        // view doesn't have group id, pass negative value
        super( viewId, -1 );

        // The check runs after the super call, so the base class has already received the null id
        // when this throws.
        if ( viewId == null )
        {
            throw new IllegalArgumentException( "viewId can't be null" );
        }

        this.valExtractor = valExtractor;

        this.viewId = viewId;
        // Automatic views start dirty, so the first read builds their groups.
        isNeedRebuild = isAutomaticView();
        setDisplayName(viewId);
    }

    public void setNeedRebuild( boolean needRebuild )
    {
        this.isNeedRebuild = needRebuild;
    }
    
    public boolean isNeedRebuild()
    {
        return isNeedRebuild;
    }

    /**
     * Return true if this is an automatic rebuild view
     * @return true if the view has a value extractor
     */
    public boolean isAutomaticView()
    {
        return valExtractor != null? true: false;
    }

    /**
     * @return true if the view contains systems
     */
    public boolean hasSystems()
    {
        return sysConfigs.size() > 0;
    }

    public boolean canAddSystem()
    {
        rebuildBySystemStatesIfNeeded(); 

        // Direct systems and groups share one slot budget, e.g. with a limit of 8, five systems
        // plus three groups leave no room.
        return ( sysConfigs.size() + groups.size() ) < XIVSystems.MAX_SYSTEMS_PER_SCREEN; 
    }

    /**
     * @return true if another group fits on the view
     */
    public boolean canAddGroup()
    {
        rebuildBySystemStatesIfNeeded();

        // With no direct systems, only the group limit applies; once any system is placed
        // directly, groups share the system limit instead.
        if ( sysConfigs.size() == 0 )
        {
            return groups.size() < XIVSystems.MAX_GROUPS_PER_SCREEN;
        }
        else
        {
            return ( sysConfigs.size() + groups.size() ) < XIVSystems.MAX_SYSTEMS_PER_SCREEN;
        }
    }

    protected boolean addGroup( SystemGroup group )
    {
        return groups.add( group );
    }

    protected boolean removeGroup( SystemGroup group )
    {
        return groups.remove( group );
    }

    protected boolean removeGroupByGroupId( String groupId )
    {
        rebuildBySystemStatesIfNeeded();

        // Only the first group with a matching id is considered; a non-empty match returns false
        // without searching further.
        for ( int i = 0; i < groups.size(); i++ )
        {
            SystemGroup systemGroup = groups.get( i );

            if ( systemGroup.getGroupId().equals( groupId ) )
            {
                // remove the group only if empty
                if ( systemGroup.getSysConfigsCount() == 0 )
                {
                    groups.remove( i );
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    public SystemGroup getGroup( String groupId )
    {
        rebuildBySystemStatesIfNeeded();
        
        if ( groupId != null )
        {
            for ( SystemGroup group : groups )
            {
                // The marker "~~G~~" is stripped from the requested id before comparing, so
                // "~~G~~East" finds the group with id "East".
                if ( group.getGroupId().equals( groupId.replace( "~~G~~", "" ) ) )
                {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized so two readers can't both clear and refill the group list at once.
     */
    private synchronized void rebuildBySystemStatesIfNeeded()
    {
        if ( isNeedRebuild() && isAutomaticView() )
        {
            List<SystemGroup> groupsByProp = createGroupsByProperty( getSystemValueExtractor() );
            groups.clear();
            groups.addAll( groupsByProp );
            // System group ids are only rewritten when this view is the one on screen.
            if ( XIVSystems.getInstance().getCurrentView() == this )
            {
                updateSysConfGroupIds();
            }
            // Cleared only after the new groups are in place; a view without an extractor keeps
            // its flag untouched.
            setNeedRebuild(false);
        }
    }

    /**
     * @return the system value extractor for automatic views
     */
    private SystemValueExtractor getSystemValueExtractor()
    {
        return valExtractor;
    }

    /**
     * Walks every system by index in the manager and buckets its configuration under the string
     * form of the extracted value.
     */
    private List<SystemGroup> createGroupsByProperty( SystemValueExtractor valExtrator )
    {
        SystemsManager mgr = SystemsManager.getInstance();
        int systemsAmount = mgr.getSystemsAmount();
        HashMap<String, List<SystemConfiguration>> valToSysConf = new HashMap<String, List<SystemConfiguration>>();
        for ( int i = 0; i < systemsAmount; i++ )
        {
            SystemState system = mgr.getSystem( i );
            Object value = valExtrator.getValue( system );
            // Systems whose value is null share one bucket, e.g. values "A", null, "A" give group
            // "A" with two systems and group "N/A" with one.
            String val = value == null ? "N/A" : value.toString();
            List<SystemConfiguration> list = valToSysConf.get( val );
            if ( list == null )
            {
                list = new ArrayList<SystemConfiguration>();
                valToSysConf.put( val, list );
            }

            list.add( system.getSysConfig() );
        }

        return createGroupsByMap( valToSysConf );
    }

    private List<SystemGroup> createGroupsByMap( HashMap<String, List<SystemConfiguration>> valToSysConf )
    {
        Set<Map.Entry<String, List<SystemConfiguration>>> entrySet = valToSysConf.entrySet();

        List<SystemGroup> groups = new ArrayList<SystemGroup>();

        for ( Map.Entry<String, List<SystemConfiguration>> entry : entrySet )
        {
            // Each distinct value becomes a group id, with -1 passed as the numeric id as the view
            // itself does.
            SystemGroup group = new SystemGroup( entry.getKey(), -1 );
            List<SystemConfiguration> sysconfs = entry.getValue();
            if ( sysconfs != null )
            {
                for ( SystemConfiguration systemConfiguration : sysconfs )
                {
                    group.addSysConfig( systemConfiguration );
                }
                groups.add( group );
            }
        }

        // HashMap iteration order is unspecified, so groups are sorted by id to keep a stable
        // on-screen order; String.compareTo is case-sensitive, so "B" sorts before "a".
        Collections.sort( groups, new Comparator<SystemGroup>()
        {
            public int compare( SystemGroup object1, SystemGroup object2 )
            {
                return object1.getGroupId().compareTo( object2.getGroupId() );
            }
        } );

        return groups;
    }

    @Override
    public boolean addSysConfig( SystemConfiguration sysConfig )
    {
        return super.addSysConfig( sysConfig );
    }

    @Override
    public List<SystemConfiguration> getSysConfigs()
    {
        // Rebuild first so automatic views report configurations against fresh groups.
        rebuildBySystemStatesIfNeeded();

        return super.getSysConfigs();
    }

    public List<SystemGroup> getGroups()
    {
        rebuildBySystemStatesIfNeeded();

        // Callers get a read-only view; changes go through addGroup and removeGroup.
        return Collections.unmodifiableList( groups );
    }

    public String getViewId()
    {
        return viewId;
    }
    
    public String getDisplayName()
    {
        // Falls back to the view id when no display name is set.
        if( displayName!= null )
            return displayName;
        return getViewId();
    }

    protected void setViewId( String viewId )
    {
        this.viewId = viewId;
    }
    
    protected void setDisplayName( String displayName )
    {
        this.displayName = displayName;
    }

    /**
     * Force group id update of sysConfig. For example before changing of active view 
     */
    public void updateSysConfGroupIds()
    {
        // Direct systems get a null group id first, then each group assigns ids to its own
        // members.
        if ( sysConfigs != null )
        {
            for ( SystemConfiguration sysConf : sysConfigs )
            {
                sysConf.setGroupId( null );
            }
        }

        if ( groups != null )
        {
            for ( SystemGroup group : groups )
            {
                group.updateSysConfGroupIds();
            }
        }
    }

    public SystemGroup findGroupOfSysConf( SystemConfiguration sysConf )
    {
        // Direct membership is checked before any rebuild, and in that case the view itself is
        // returned as the owning group.
        if ( contains( sysConf ) )
        {
            return this;
        }
        else
        {
            rebuildBySystemStatesIfNeeded();

            for ( SystemGroup group : groups )
            {
                if ( group.contains( sysConf ) )
                {
                    return group;
                }
            }
        }

        return null;
    }

    @Override
    public boolean removeSysConfig( SystemConfiguration sysConf )
    {
        rebuildBySystemStatesIfNeeded();

        boolean removed = super.removeSysConfig( sysConf );

        for ( SystemGroup group : groups )
        {
            // The short-circuit stops at the first success, so once the view or one group removes
            // the configuration, later groups are not asked.
            removed = removed || group.removeSysConfig( sysConf );
        }

        return removed;
    }

    public int getMaxAllowedElements()
    {
        rebuildBySystemStatesIfNeeded();

        // The limit depends on whether any system sits directly on the view, matching the rule in
        // canAddGroup.
        return hasSystems() ? XIVSystems.MAX_SYSTEMS_PER_SCREEN : XIVSystems.MAX_GROUPS_PER_SCREEN;
    }

    public int getGroupCount()
    {
        rebuildBySystemStatesIfNeeded();

        return groups.size();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Combines the base group hash with the view id, so views that match in the base class but
        // differ in id hash differently.
        int result = super.hashCode();
        result = prime * result + ( ( viewId == null ) ? 0 : viewId.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;
        if ( !super.equals( obj ) )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        UserView other = (UserView) obj;
        if ( viewId == null )
        {
            if ( other.viewId != null )
                return false;
        }
        else if ( !viewId.equals( other.viewId ) )
            return false;
        return true;
    }

    /**
     * @return the total number of systems or groups currently on the view
     */
    public int getTotalCount()
    {
        rebuildBySystemStatesIfNeeded();

        // Direct systems and groups are counted separately, e.g. two systems and three groups give
        // five.
        return getSysConfigsCount() + getGroupCount();
    }
}
