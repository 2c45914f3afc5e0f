-- Tables of the platform stand-in that the product's SQL reads (only the columns read, and what keeps them).
CREATE TABLE ry_resource (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    uuid VARCHAR(64) NOT NULL UNIQUE,
    m_path VARCHAR(2000) NOT NULL,
    m_change_timestamp BIGINT,
    m_deleted CHAR(1) NOT NULL,
    m_revision_number INT NOT NULL,
    m_revision_timestamp BIGINT,
    fk_artifactType VARCHAR(255)
);
-- text properties of the latest revision of each resource
CREATE TABLE ry_property (
    id BIGINT NOT NULL,
    name VARCHAR(255) NOT NULL,
    val VARCHAR(4000),
    PRIMARY KEY (id, name)
);
-- relationships between resources
CREATE TABLE ry_docRel (
    sourceId BIGINT NOT NULL,
    targetId BIGINT NOT NULL,
    createdOn BIGINT NOT NULL,
    obsoletedOn BIGINT
);
-- changes of the lifecycle of governed artifacts
CREATE TABLE rylf_governanceHistory (
    artifactUuid VARCHAR(64) NOT NULL,
    validFrom BIGINT NOT NULL
);
