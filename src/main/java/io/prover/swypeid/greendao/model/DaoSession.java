/*
 * Holds one DAO for video file records, built from a copy of the shared config with its own
 * identity scope, so entities loaded through this session are cached per session.
 */
package io.prover.swypeid.greendao.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig videoFileDataDaoConfig;

    private final VideoFileDataDao videoFileDataDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps the identity scope set on the next line out of the shared config map
        // entry.
        videoFileDataDaoConfig = daoConfigMap.get(VideoFileDataDao.class).clone();
        videoFileDataDaoConfig.initIdentityScope(type);

        videoFileDataDao = new VideoFileDataDao(videoFileDataDaoConfig, this);

        registerDao(VideoFileData.class, videoFileDataDao);
    }
    
    /**
     * Empties only the cached entity instances; database rows stay as they are.
     */
    public void clear() {
        videoFileDataDaoConfig.clearIdentityScope();
    }

    public VideoFileDataDao getVideoFileDataDao() {
        return videoFileDataDao;
    }

}
